@echo off
rem Simulator launcher: testsim.bat [--debug-view] <model.pth | run.snapshot>
rem Runs inferno.TestSim with the classes built under target\classes and the jars in lib\
rem (mvn dependency:copy-dependencies -DoutputDirectory=lib), using jre\ here if present.
setlocal
set "INSTALL=%~dp0"
set "JAVA=java"
if exist "%INSTALL%jre\bin\java.exe" set "JAVA=%INSTALL%jre\bin\java.exe"
"%JAVA%" -cp "%INSTALL%target\classes;%INSTALL%lib\*" inferno.TestSim %*
exit /b %ERRORLEVEL%
