/*
 * Reads a .pth model named on the command line and writes N variants of it into a new folder
 * beside it. In each variant every agent gets a new profile seed, and agents nested below the top
 * level are moved to random spots in the rooms they already occupy. One seeded Random is shared
 * across all variants, and each variant starts from the loaded model. If a folder containing
 * testsim.bat is found above the code's location, two batch scripts are filled from bundled
 * templates and list the case files.
 */
package montecarlo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.actions.OccGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

/**
 * Reads a .pth file, produces a number of similar .pth cases with random
 * starting placements for occupants.
 */
public class CreateCases
{
    /** Call from command line with [Pthfile] [N] */
    @SuppressWarnings("resource")
    public static void main(String[] args) throws Exception
    {
        // Params: [Pthfile] [N]
        if (args.length != 2)
        {
            System.err.println(Arrays.toString(args));
            System.err.println("Parameters missing: <pthfile> <n>");
            return;
        }
        
        String fn = args[0];
        // Strips only the last extension: "model.pth" gives "model", "a.b.pth" gives "a.b", and a
        // name with no dot stays unchanged.
        String fnWithoutExt = new File(fn).getName().replaceFirst("[.][^.]+$", "");
        int n = Integer.parseInt(args[1]);
        
        String baseName = fnWithoutExt + "_variations";
        File outputRootFile = new File(new File(fn).getParentFile(), baseName);
        // Picks the first free folder name: if "model_variations" exists it tries
        // "model_variations1", then "model_variations2", and so on.
        for (int autonum = 1; outputRootFile.exists(); autonum++)
        {
            outputRootFile = new File(new File(fn).getParentFile(), baseName + autonum);
        }
        
        // mkdir creates only the last level, so the .pth file's parent directory must already
        // exist.
        if (!outputRootFile.mkdir())
        {
            System.err.println("Unable to create output folder: " + outputRootFile.getPath());
            return;
        }
        
        MerlinData original;
        // The progress callback is a no-op, so reading prints nothing.
        MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(fn)), (tp) -> {});
        try
        {
            MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
            // The reader's question about pre-104 files is always answered false.
            decisions.pre104UseNewDefaults = () -> false;
            original = ois.readModel(decisions);
        }
        finally
        {
            ois.close();
        }
        
        // Fixed seed 0 makes the same input and N produce the same cases on every run. Sharing one
        // generator across the loop still gives each case different positions.
        Random rng = new Random(0);
        List<String> cases = new ArrayList<>();
        for (int id = 1; id <= n; id++)
        {
            MerlinData md = randomize(original, rng);
            File f = new File(outputRootFile, fnWithoutExt + "_" + id + ".pth");
            cases.add(f.getName());
            MerlinIO.writeModel(f.getPath(), md);
        }
        
        // Both scripts need the install folder, so without it only the .pth cases are produced.
        if (findInstallFolder() == null)
        {
            System.err.println("Unable to find the install folder (testsim.bat): no run or plot scripts written");
            return;
        }
        writeRunnerScript(outputRootFile + File.separator + "_run.bat", cases);
        writeResultsScript(outputRootFile + File.separator + "_make_plots.bat", cases);
    }

    /**
     * Fills runner.bat.template, loaded from the classpath beside this class, by plain text
     * replacement of its three placeholders. The template must be present or the reader cannot be
     * built.
     */
    private static void writeRunnerScript(String fn, List<String> cases) throws Exception
    {
        StringBuilder data = new StringBuilder();
        InputStream instrm = CreateCases.class.getResourceAsStream("runner.bat.template");
        BufferedReader reader = new BufferedReader(new InputStreamReader(instrm));
        try
        {
            String line = reader.readLine();
            while (line != null)
            {
                // Line endings are normalised to "\n" whatever the template used.
                data.append(line).append("\n");
                line = reader.readLine();
            }
        }
        finally
        {
            reader.close();
        }
        
        String installFolder = findInstallFolder();
        String jreFolder = findJreFolder(installFolder);
        // Bare file names are quoted and space-separated, e.g. ["m_1.pth", "m_2.pth"] becomes
        // "m_1.pth" "m_2.pth".
        String casesStr = cases.stream().map((s) -> "\"" + s + "\"").collect(Collectors.joining(" "));
        
        String content = data.toString();
        content = content.replace("{INSTALL_FOLDER}", installFolder);
        content = content.replace("{JAVA_FOLDER}", jreFolder);
        content = content.replace("{CASES}", casesStr);
        
        // getBytes uses the platform default charset.
        Files.write(Paths.get(fn), content.getBytes());
    }

    /**
     * Same template filling as the runner script, except each case is addressed through the batch
     * variable ROOT rather than by bare name.
     */
    private static void writeResultsScript(String fn, List<String> cases) throws Exception
    {
        StringBuilder data = new StringBuilder();
        InputStream instrm = CreateCases.class.getResourceAsStream("results.bat.template");
        BufferedReader reader = new BufferedReader(new InputStreamReader(instrm));
        try
        {
            String line = reader.readLine();
            while (line != null)
            {
                data.append(line).append("\n");
                line = reader.readLine();
            }
        }
        finally
        {
            reader.close();
        }
        
        List<String> casesBetter = new ArrayList<>();
        for (String caseName : cases)
        {
            // "m_1.pth" becomes "%ROOT%\m_1.pth", quoted.
            casesBetter.add(String.format("\"%s\"", "%ROOT%\\" + caseName));
        }
        
        String installFolder = findInstallFolder();
        String jreFolder = findJreFolder(installFolder);
        String casesStr = String.join(" ", casesBetter);
        
        String content = data.toString();
        content = content.replace("{INSTALL_FOLDER}", installFolder);
        content = content.replace("{JAVA_FOLDER}", jreFolder);
        content = content.replace("{CASES}", casesStr);
        
        Files.write(Paths.get(fn), content.getBytes());
    }

    /**
     * Prefers an exact "jre" subfolder, then the first directory whose name starts with "jre" in
     * listFiles order, which is unspecified. Otherwise it still returns the "jre" path even though
     * it does not exist.
     */
    private static String findJreFolder(String installFolder)
    {
        File root = new File(installFolder);
        File jreFolder = new File(root, "jre");
        if (jreFolder.exists())
        {
            return jreFolder.getPath();
        }
        for (File f : root.listFiles())
        {
            if (f.isDirectory() && f.getName().startsWith("jre"))
            {
                return f.getPath();
            }
        }
        return jreFolder.getPath();
    }

    /**
     * Returns the nearest folder at or above this class's code location that holds testsim.bat, or
     * null once the file-system root is passed.
     */
    private static String findInstallFolder()
    {
        String applicationDir = CreateCases.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try
        {
            // The location is a URL path, so escapes such as %20 are decoded to get a usable file
            // path.
            applicationDir = URLDecoder.decode(applicationDir, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        if (applicationDir.endsWith(".jar"))
        {
            applicationDir = new File(applicationDir).getParent();
        }
        else
        {
            // When running from a class folder, appending "montecarlo/CreateCases" and taking the
            // parent yields ".../classes/montecarlo", and the search starts there.
            applicationDir += CreateCases.class.getName().replace('.', '/');
            applicationDir = new File(applicationDir).getParent();
        }
        
        File currentDir = new File(applicationDir);
        
        while (currentDir != null)
        {
            File test = new File(currentDir, "testsim.bat");
            if (test.exists())
            {
                return currentDir.getPath();
            }
            currentDir = currentDir.getParentFile();
        }
        
        return null;
    }

    /**
     * Fills a new MerlinData from the original instead of changing it, so every case is derived
     * from the same loaded model.
     */
    private static MerlinData randomize(MerlinData original, Random rng)
    {
        MerlinData md = new MerlinData(false);
        md.loadFrom(original);
        
        for (EgressAgent ea : md.agents.getDeepMembers(EgressAgent.class))
        {
            ea.newProfileSeed();
        }
        
        // Deep members minus direct members leaves only agents nested inside groups. Top-level
        // agents keep their positions and only get new profile seeds.
        Collection<EgressAgent> mvOccs = new HashSet<>(md.agents.getDeepMembers(EgressAgent.class));
        mvOccs.removeAll(md.agents.getMembers(EgressAgent.class));
        
        moveOccupantsAround(md, rng, mvOccs);
        
        return md;
    }

    /**
     * Snapshots each occupant's location and orientation seed before generation, so a failed
     * placement can be rolled back.
     */
    private static void moveOccupantsAround(MerlinData md, Random rng, Collection<EgressAgent> occs)
    {
        if (occs.isEmpty())
        {
            return;
        }
        
        Set<OccProfile> profiles = new LinkedHashSet<>();
        Map<EgressAgent, OccLocation> locMap = new LinkedHashMap<>();
        Map<EgressAgent, Long> orientSeedMap = new LinkedHashMap<>();
        for (EgressAgent occ : occs)
        {
            // Parent profiles are collected so the generator can size spacing from the largest
            // diameter among them.
            profiles.add(occ.getProfile().getProfParent());
            
            locMap.put(occ, occ.getLocInfo());
            orientSeedMap.put(occ, occ.getOrientSeed());
        }
        
        // Occupants are only redistributed within the room models they already occupy.
        Collection<Model> rooms = new HashSet<>();
        for (EgressAgent ea : occs)
        {
            Model m = ea.getRoom().getModel();
            if (!rooms.contains(m))
            {
                rooms.add(m);
            }
        }
        OccGenerator occGenerator = new OccGenerator(md, rng, rooms, OccGenerator.getMaxDiam(profiles),
                new UnitDouble(0.125, SI.SECOND), 400, null, null);
        // Asks for exactly as many placements as there are occupants to move, passing those
        // occupants in.
        boolean success = occGenerator.generate(occs.size(), 1, 2, occs);
        if (!success)
        {
            System.out.println("Pathfinder was unable to randomize occupants' positions without overlap.");
            System.out.println("Occupant positions reverted.");
            // Restores both location and orientation seed, so a failed case keeps the original
            // placement but with its new profile seeds.
            for (EgressAgent occ : occs)
            {
                occ.setLocation(locMap.get(occ));
                occ.setOrientSeed(orientSeedMap.get(occ));
            }
        }
    }
}
