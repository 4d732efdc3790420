/*
 * Shows a simulation time-history CSV as a set of selectable line series, with column 0 as the
 * time axis. Opening a file reads it twice, once to count rows and once to parse them in parallel
 * into one array per column, and translates the headers. loadDataFile then picks a default mode
 * from the file name, and loadData asks that IMode to turn the columns into LWSeries and fills the
 * checkbox list. Checking or unchecking a row reaches update, which adds or removes that series on
 * the graph. The filter, direction and group-name toggles change shared state (d_filter,
 * d_showDoorDirData, the header lists) and call refreshData, which re-runs lastMode and reuses the
 * existing series objects where it can.
 */
package merlin.gui;

import inferno.sim.DoorUsageWriter;
import inferno.sim.RoomUsageWriter;
import inferno.sim.WriterIntl;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.CkBoxListPanel;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ISeries;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.ImageTransferrable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.filters.EQBiquadFilter;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Observes d_list, so that checkbox changes turn into showSeries and hideSeries calls on the
 * matching index of d_transformedData.
 */
public class Plot2dDlg extends guiFrame implements Observer {
    /**
     * A mode turns the loaded columns into plotted series and supplies the titles shown while it
     * is active. rawHeaders are matched against file suffixes, displayHeaders give the series
     * names, and rawData holds one array per header with the time values in entry 0.
     */
    public interface IMode {
        List<LWSeries> getTransformedData(List<String> rawHeaders, List<String> displayHeaders, List<double[]> rawData);
        String getModeName();
        String getGraphTitle();
        String getAxisTitleY();
        /** Returns true if this mode supports averaging (ie, the filter
         *  can be selected. */
        boolean supportsAveraging();
    }

    /**
     * Low-pass resampling uses this factor divided by the mean raw time step, so samples fall
     * every half mean step.
     */
    private static final double SAMPLE_FREQ_FACTOR = 2.0;
    /**
     * Passed unchanged as the third argument of EQBiquadFilter.lfp each time a low-pass column is
     * computed.
     */
    private static final double Q   = 0.5;

    private Graph d_graph;
    private CkBoxListPanel d_list;
    /**
     * Maps the data file to the charset used to read it; an empty Optional makes newReader use
     * FileReader's default.
     */
    private final Function<File, Optional<Charset>> d_charsetMap;
    private String d_dataFile;
    /**
     * Headers as split from the first CSV line, index-parallel with d_translatedHeaders and
     * d_rawData. The group-name toggle swaps this list for a copy with path prefixes removed.
     */
    private List<String> d_rawHeaders;
    private List<String> d_translatedHeaders;
    /**
     * One array per column, each with one entry per non-empty data line; list entry 0 is the time
     * column every mode uses for x values. Stays null until the first file loads, which is what
     * isDataValid tests.
     */
    private List<double[]> d_rawData;
    /**
     * Series currently listed in d_list, in row order: row i of the checkbox list is index i here.
     */
    private List<LWSeries> d_transformedData;

    private boolean d_autoRange;
    private IFilterType   d_filter;
    private int      d_smoothSteps;
    /**
     * The mode last passed to setMode; refreshData re-runs it when a filter or flag changes.
     */
    private IMode lastMode;

    /**
     * Kept as fields because setFilterType must push a new filter into both flow modes.
     */
    private final Plot2dDlg.FlowRateMode d_flowrateMode;
    private final Plot2dDlg.SpecificFlowMode d_specificFlowMode;
    private final Plot2dDlg.CountMode d_countMode;

    private JRadioButtonMenuItem d_rbmiUsage;
    private JRadioButtonMenuItem d_rbmiCumulative;
    private JRadioButtonMenuItem d_rbmiFlowRate;
    private JRadioButtonMenuItem d_rbmiSpFlow;

    private BooleanAction d_unfiltered;
    private BooleanAction d_lpFilter;
    private BooleanAction d_movingAvgFilter;
    private BooleanAction d_showDoorDirDataAction;
    private boolean d_showDoorDirData = false;
    private AnnotateObjPathsAction d_annotateObjPathsAction;
    private boolean d_annotateObjPaths = false;
    /**
     * Set while reading headers when any header contains ANNOTATION_MARK; decides whether the
     * group-name toggle is enabled and selected.
     */
    private boolean d_containsPathsAnnotations = false;
    private static final String ANNOTATION_MARK = "->";

    /**
     * The flow modes start out sharing the same LPF object as d_filter. Their visibility
     * predicates call back into this dialog, so later changes to d_showDoorDirData reach the modes
     * without rebuilding them.
     */
    public Plot2dDlg(Function<File, Optional<Charset>> charsetMap)
    {
        super(Intl.intl(/*Time History Data*/"Time History Data"));

        d_charsetMap = charsetMap;
        d_list = new CkBoxListPanel();
        d_list.addObserver(this);

        d_graph = new Graph();

        //  Configure default graph properties.
        d_graph.setLegendVisible(true);

        d_autoRange = true;
        d_filter = new LPF(0.05);
        d_smoothSteps = 5;
        lastMode   = null;
        
        d_flowrateMode = new FlowRateMode(d_filter, header -> isColumnVisible(header));
        d_specificFlowMode = new SpecificFlowMode(d_filter, header -> isColumnVisible(header));
        d_countMode = new CountMode(header -> isColumnVisibleDirections(header));

        // The handler registers itself on the graph in its constructor, so no reference to it
        // needs to be kept.
        new MouseHandler(d_graph);

        // Empty lists rather than null, so that close and the series loops can iterate before any
        // file is loaded; d_rawHeaders stays null, which keeps isDataValid false.
        d_rawData   = Collections.EMPTY_LIST;
        d_transformedData = Collections.EMPTY_LIST;
        d_dataFile  = null;

        Container c = getContentPane();

        c.setLayout(new GridBagLayout());

        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);

        splitter.setLeftComponent(d_list);
        splitter.setRightComponent(d_graph);

        GridBagUtil.add(c, splitter, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1.0, 1.0);

        //
        //  Create the menubar.
        //
        d_unfiltered = new NoFilterAction(Intl.intl(/*Show Raw Data*/"Show Raw Data"));
        d_lpFilter = new LPFAction(Intl.intl(/*Use Low-pass Filter...*/"Use Low-pass Filter..."));
        d_movingAvgFilter = new MovingAvgAction(Intl.intl(/*Use Moving-average Filter...*/"Use Moving-average Filter..."));
        d_showDoorDirDataAction = new ShowDirDataAction();
        d_annotateObjPathsAction = new AnnotateObjPathsAction();

        // createMenus assigns the mode radio items, so it must run before d_rbmiUsage is used
        // below.
        setJMenuBar(createMenus());

        d_rbmiUsage.setSelected(true);
    }

    /**
     * Only when the frame agrees to close are the series taken off the graph and the data lists
     * emptied to free memory; a later open reloads everything from the file.
     */
    public boolean close()
    {
        boolean result = super.close();
        if (result) {
            //
            //  Remove all series from the graph to save on memory.
            //
            d_rawData = Collections.EMPTY_LIST;
            for (LWSeries series : d_transformedData ) {
                d_graph.removeSeries(series);
            }
            d_transformedData = Collections.EMPTY_LIST;
            d_rawData = Collections.EMPTY_LIST;
            d_rawHeaders = Collections.EMPTY_LIST;
            d_translatedHeaders = Collections.EMPTY_LIST;
        }
        return result;
    }

    public IMode getFlowRateMode() {
        return d_flowrateMode;
    }

    public IMode getSpecificFlowMode() {
        return d_specificFlowMode;
    }

    public IMode getCountMode() {
        return d_countMode;
    }

    /**
     * The three filter actions are grouped as mutually exclusive, and the four mode radio items
     * share a button group. Each mode item's action calls loadData with its own mode; the
     * cumulative mode object exists only inside its menu item.
     */
    private JMenuBar createMenus()
    {
        JMenu fileMenu = new JMenu(Intl.intl(/*File*/"File"));

        fileMenu.add(new UIHook(new OpenAction(),
                    Intl.intl(/*Open...,O,Open File,Open a 2D results file*/"Open...,O,Open File,Open a 2D results file")).getMenuItem());
        fileMenu.addSeparator();
        fileMenu.add(new CloseAction());

        JMenu editMenu = new JMenu(Intl.intl(/*Edit*/"Edit"));
        editMenu.add(new SelectAll());
        editMenu.add(new ClearSelection());
        editMenu.addSeparator();
        editMenu.add(new CopyGraphImage());

        MenuBuilder viewMenuBuilder = new MenuBuilder();
        viewMenuBuilder.add(new AutoRangeAction());
        viewMenuBuilder.add(new ShowLegendAction());
        viewMenuBuilder.addSeparator();
        viewMenuBuilder.add("<html><b>" + Intl.intl(/*Flow Rate*/"Flow Rate") + "</b></html>");
        viewMenuBuilder.addMutuallyExclusive(new SelectableAction[] { d_unfiltered, d_lpFilter, d_movingAvgFilter });
        viewMenuBuilder.addSeparator();
        viewMenuBuilder.add(d_showDoorDirDataAction);
        viewMenuBuilder.add(d_annotateObjPathsAction);
        JMenu viewMenu = viewMenuBuilder.buildMenu(Intl.intl(/*View*/"View"));
        
        IMode accumulateMode = new AccumulateMode(header -> isColumnVisible(header));
        IMode flowRateMode = getFlowRateMode();
        IMode specificFlowMode = getSpecificFlowMode();
        d_rbmiUsage = new JRadioButtonMenuItem(new ModeSelectorAction(d_countMode.getModeName(), d_countMode));
        d_rbmiCumulative = new JRadioButtonMenuItem(new ModeSelectorAction(accumulateMode.getModeName(), accumulateMode));
        d_rbmiFlowRate = new JRadioButtonMenuItem(new ModeSelectorAction(flowRateMode.getModeName(), flowRateMode));
        d_rbmiSpFlow = new JRadioButtonMenuItem(new ModeSelectorAction(specificFlowMode.getModeName(), specificFlowMode));
        new guiButtonGroup(new AbstractButton[] {
            d_rbmiUsage, d_rbmiCumulative, d_rbmiFlowRate, d_rbmiSpFlow
        });
        JMenu modeMenu = new JMenu(Intl.intl(/*Mode*/"Mode"));
        modeMenu.add(d_rbmiUsage);
        modeMenu.add(d_rbmiCumulative);
        modeMenu.add(d_rbmiFlowRate);
        modeMenu.add(d_rbmiSpFlow);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(modeMenu);

        return menuBar;
    }

    /**
     * Defers the repaint to the event queue, so callers that are not on the event thread can also
     * request it.
     */
    private void repaintGraph()
    {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                d_graph.repaint();
            }
        });
    }

    /**
     * Filter items are enabled only for modes that support averaging, and a non-averaging mode
     * forces the raw-data item on. The axes are fixed to 0..1 and the list is emptied; loadData
     * then refills the list and recomputes the range. The window title joins the mode name with
     * d_dataFile, which prints as "null" before any file is set.
     */
    public void setMode(IMode mode)
    {
        final boolean averaging = mode.supportsAveraging();
        d_unfiltered.setEnabled(averaging);
        d_lpFilter.setEnabled(averaging);
        d_movingAvgFilter.setEnabled(averaging);
        if (!averaging) {
            d_unfiltered.setSelected(true);
        } else {
            updateFilterFromData();
        }

        d_graph.reset();
        d_graph.setAutoRangeX(false);
        d_graph.setAutoRangeY(false);
        d_graph.setRangeX(0.0, 1.0);
        d_graph.setRangeY(0.0, 1.0);
        setTitle(String.format("%s: %s", mode.getModeName(), d_dataFile));
        d_graph.setTitle(mode.getGraphTitle());
        d_graph.setXTitle(Intl.intl(/*Time in Seconds*/"Time in Seconds"));
        d_graph.setYTitle(mode.getAxisTitleY());
        d_list.setItems(new Object[0]);
        repaintGraph();

        lastMode = mode;
    }

    /**
     * A filter equal to the current one is ignored: LPF and MovingAvg compare their parameter, and
     * any two Unfiltered instances are equal. Otherwise the filter is stored in d_filter and in
     * both flow modes, and the data is recomputed. If that throws IOException, the previous filter
     * is put back in all three places so they stay in step.
     */
    public void setFilterType(IFilterType type)
    {
        if (!d_filter.equals(type)) {
            Consumer<IFilterType> applyFilter = f -> {
                d_filter = type;
                d_flowrateMode.setFilter(type);
                d_specificFlowMode.setFilter(type);
            };
            IFilterType oldFilter = d_filter;
            applyFilter.accept(type);
            try {
                refreshData();
            }
            catch (IOException e) {
                e.printStackTrace();
                applyFilter.accept(oldFilter);
            }
        }
    }

    /**
     * Selects the menu item that matches d_filter; any filter that is neither Unfiltered nor LPF
     * counts as the moving average.
     */
    private void updateFilterFromData() {
        if (d_filter instanceof Unfiltered) {
            d_unfiltered.setSelected(true);
        } else if (d_filter instanceof LPF) {
            d_lpFilter.setSelected(true);
        } else {
            d_movingAvgFilter.setSelected(true);
        }
    }

    public void setDataFile(String fn)
    {
        d_dataFile = fn;
    }

    public void setAxisUnitY(String str)
    {
        d_graph.setYTitle(str);
    }

    public void setPlotTitle(String str)
    {
        d_graph.setTitle(str);
    }

    /**
     * Each call opens a fresh reader, because loadCsvData reads the file twice and needs a new
     * stream for each pass.
     */
    private BufferedReader newReader()
        throws IOException
    {
        Optional<Charset> charset = d_charsetMap.apply(new File(d_dataFile));
        if (charset.isPresent()) {
            return new BufferedReader(
                    new InputStreamReader(new FileInputStream(d_dataFile), charset.get()));
        } else {
            return new BufferedReader(new FileReader(d_dataFile));
        }
    }

    /**
     * A failure leaves the previous data in place, because the data fields are replaced only after
     * every row has parsed. IOException and CancellationException pass through unchanged,
     * UncheckedIOException from the line stream is unwrapped, and anything else is wrapped in
     * IOException.
     */
    public void loadCsvData(TaskProgress progress)
        throws IOException
    {
        theTimer timer = new theTimer();

        int n; List<String> headers;
        progress.setMessage(Intl.intl(/*Determining number of time steps*/"Determining number of time steps"));
        try (BufferedReader s = newReader()) {
            // Fields are split on comma or space, with double quotes for quoting; a file with no
            // readable header row fails here.
            headers = CSVLineParser.parse(s.readLine(), ", ", "\"");
            if (headers.isEmpty()) {
                throw new IOException(Intl.intl(/*Unable to read column headers.*/"Unable to read column headers."));
            }
            timer.reset();
            // Empty lines are not counted, matching the empty-line filter in the second pass.
            long numLines = s.lines().filter(line -> !line.isEmpty()).count();
            System.out.printf("done header (%g s): num_lines=%d, num_columns=%d%n", timer.curr(), numLines, headers.size());

            d_containsPathsAnnotations = false;
            for (String header : headers) {
                if (header.contains(ANNOTATION_MARK)) {
                    d_containsPathsAnnotations = true;
                    break;
                }
            }

            // The column arrays are indexed by int, so more lines than Integer.MAX_VALUE cannot be
            // stored.
            if (numLines > Integer.MAX_VALUE) {
                throw new IOException(String.format(Intl.intl("Line count exceeds maximum: %1$d > %2$d"), numLines, Integer.MAX_VALUE));
            }
            n = (int)numLines;
        }
        catch (UncheckedIOException ex) {
            // The line stream reports read errors as UncheckedIOException; unwrapping it keeps the
            // caller's IOException handling.
            throw ex.getCause();
        }
        catch (IOException | CancellationException ex) {
            throw ex;
        }
        catch (Throwable t) {
            throw new IOException(t);
        }
        progress.check();

        timer.reset();
        // One array of length n per header. For a large file the allocation can fail with
        // OutOfMemoryError, which is reported here as IOException.
        List<double[]> data = new ArrayList<>();
        try {
            for (int i = 0; i < headers.size(); i++) {
                double[] arr = new double[n];
                Arrays.fill(arr, Double.NaN);
                data.add(new double[n]);
            }
        }
        catch (Throwable t) {
            throw new IOException(t);
        }
        System.out.printf("done data alloc (%g s)%n", timer.curr());

        progress.check();

        progress.setMessage(Intl.intl(/*Reading time steps*/"Reading time steps"));
        progress.setMax(n);
        progress.setProgress(0);

        timer.reset();
        try (
                BufferedReader s = newReader();
            ) 
        {
            //  Read the column headers.
            s.readLine();
            // The row counter sits in a one-element array so the stream lambdas can change it.
            final int[] i = new int[] { 0 };

            // Process the lines in parallel
            final int procCount = Runtime.getRuntime().availableProcessors();
            ExecutorService exec = Executors.newFixedThreadPool(procCount);
            // At most twice the processor count of parse tasks are in flight. When the queue is
            // full, the oldest task is awaited before another is submitted, which bounds how many
            // pending lines are held.
            final int parallelLineLimit = procCount * 2;
            Deque<Future<?>> queuedTasks = new ArrayDeque<>(parallelLineLimit);

            try {
                // Lines past the count from the first pass are ignored, so every row index stays
                // below n even if the file grew between passes. forEachOrdered gives each line its
                // position in the file as its row; tasks may finish in any order, but each one
                // writes only its own row of every column array.
                s.lines()
                        .filter(line -> i[0] < n && !line.isEmpty())
                        .forEachOrdered(line -> {
                            final int row = i[0];

                            if (parallelLineLimit == queuedTasks.size()) {
                                try {
                                    // get() rethrows a parse failure, such as a non-numeric field
                                    // or a line with too few fields, as ExecutionException; it is
                                    // wrapped here and later turned into IOException.
                                    queuedTasks.removeFirst().get();
                                } catch (Throwable t) {
                                    throw new RuntimeException(t);
                                }
                            }

                            // Runs on the reading thread before every row, so a cancel stops
                            // submission between rows.
                            progress.check();

                            progress.setProgress(row+1);
                            Future<?> future = exec.submit(
                                        () -> {
                                            List<String> toks = CSVLineParser.parse(line, ", ", "\"");
                                            for (int col = 0; col < headers.size(); col++) {
                                                String tokVal = toks.get(col);
                                                double[] dataCol = data.get(col);
                                                double val = Double.parseDouble(tokVal);
                                                dataCol[row] = val;
                                            }
                                        }
                                );
                            queuedTasks.add(future);
                            i[0]++;
                        });
                // Waits for the tasks still queued; the ones removed earlier have already been
                // awaited.
                for (Future<?> task : queuedTasks) {
                    task.get();
                }
            } finally {
                exec.shutdown(); // also when a row fails or loading is cancelled, so the pool's threads end
            }
            // shutdown only stops new tasks, so this wait is needed until the pool's threads have
            // finished before the results are published.
            exec.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

            // Published only after every task has succeeded, keeping headers, translations and
            // data index-parallel.
            d_rawHeaders = headers;
            d_translatedHeaders = translateHeaders(headers);
            d_rawData = data;
        }
        catch (UncheckedIOException ex) {
            throw ex.getCause();
        }
        catch (IOException | CancellationException ex) {
            throw ex;
        }
        catch (Throwable t) {
            throw new IOException(t);
        }
        System.out.printf("data read (%g s)%n", timer.curr());
    }

    /** Translates file column headers. */
    private static List<String> translateHeaders(List<String> headers)
    {
        // Builds a fileStr-to-intlStr map from the door and room writer headers, keeping only
        // entries whose two strings differ, then translates each header through translateHeader.
        // The result has the same length and order as the input.
        Map<String, String> map = new HashMap<>();
        Consumer<Supplier<WriterIntl.ColHeader>[]> headerFunc = colHeaders -> {
            for (Supplier<WriterIntl.ColHeader> colHeader : colHeaders) {
                WriterIntl.ColHeader info = colHeader.get();
                if (!info.fileStr.equals(info.intlStr)) {
                    map.put(info.fileStr, info.intlStr);
                }
            }
        };
        headerFunc.accept(DoorUsageWriter.Header.values());
        headerFunc.accept(RoomUsageWriter.Header.values());

        List<String> translated = new ArrayList<>(headers.size());
        for (String header : headers) {
            translated.add(translateHeader(map, header));
        }
        return translated;
    }

    /**
     * An exact match is tried first. Otherwise the header is treated as a name followed by a known
     * file suffix, and only that suffix is replaced: with a map entry "_ab" to "_cd", "door1_ab"
     * becomes "door1_cd". When several suffixes match, the one met first in HashMap order wins,
     * and a header that matches nothing is kept unchanged.
     */
    private static String translateHeader(Map<String, String> map, String header)
    {
        String theader = map.get(header);
        if (theader != null) {
            return theader;
        }

        // Hacky way to catch door names (user-defined names we have to find out using suffixes)
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String fileStr = entry.getKey();
            int ix = header.lastIndexOf(fileStr);
            // Together with lastIndexOf, this length test requires the suffix to end the header
            // rather than just occur inside it.
            if (ix != -1 && ix == header.length() - fileStr.length()) {
                // Found end match
                return header.substring(0, ix) + entry.getValue();
            }
        }

        return header;
    }

    /**
     * Sets x from 0 to the first series' largest time plus 5, and y from 0 to the largest y of the
     * series considered. With useOnlySelectedData, unchecked rows are skipped. If the first
     * series' bounds fail nothing changes, while a failure on a later series leaves the new x
     * range with the old y range.
     */
    public void updateAutoRange(boolean useOnlySelectedData)
    {
        if (d_transformedData == null || d_transformedData.isEmpty()) {
            return;
        }

        LWSeries series0 = d_transformedData.get(0);
        try {
            series0.makeBoundsValid();
        }
        catch (Throwable t) {
            t.printStackTrace();
            return;
        }
        double xmax = series0.getMaxX();
        d_graph.setRangeX(0.0, xmax + 5.0);

        double ymax = 0.0;
        int i = 0;
        for (LWSeries s : d_transformedData) {
            if (!d_list.isSelected(i++) && useOnlySelectedData) {
                continue;
            }
            try {
                s.makeBoundsValid();
            }
            catch (Throwable t) {
                return;
            }
            ymax = Math.max(ymax, s.getMaxY());
        }
        // Truncating after adding 1 always rounds up past the maximum: 3.2 gives 4, 3 gives 4, and
        // 0 gives 1, so the y range is never empty.
        ymax = (int)(ymax + 1);
        d_graph.setRangeY(0.0, ymax);
    }

    public void updateListBox()
    {
        // List rows take the series names in d_transformedData order, which keeps row indexes
        // aligned with series indexes.
        String[] names = new String[d_transformedData.size()];
        for (int i=0; i<d_transformedData.size(); i++) {
            names[i] = d_transformedData.get(i).getName();
        }
        d_list.setItems(names);
    }

    /**
     * Rows outside the current series are ignored.
     */
    public void selectItem(int row)
    {
        if (0 <= row && row < d_transformedData.size()) {
            d_list.setSelected(row, true);
        }
    }

    /**
     * Colours are assigned by a series' position among the kept series, cycling through this
     * palette; after each full cycle the next line style is used.
     */
    private static final Color[] SERIES_COLORS = new Color[] {
                new Color(0, 176, 80),
                new Color(112, 48, 160),
                new Color(192, 0, 0),
                new Color(255, 192, 0),
                new Color(1, 176, 240),
                new Color(146, 208, 80),
                new Color(0, 112, 192),
                new Color(0, 32, 96)
    };

    private static final int SERIES_LINESTYLES[] = {
        0, 1, 2, 3, 4
    };

    /**
     * Builds one series per column from 1 onwards, skipping column 0 (times) and every index set
     * in skipData. x values come from ts. y values are produced by dataMap whenever the series
     * asks for its y source, so the mapping runs again on each such request and the raw column is
     * not copied here.
     */
    public static List<LWSeries> toSeries(double[] ts, List<String> displayHeaders,
            List<double[]> rawData, BitSet skipData,
            Function<double[], IntToDoubleFunction> dataMap)
    {
        Supplier<IntStream> tIxesSrc = () -> IntStream.range(0, ts.length);
        IntToDoubleFunction tData = toIntFunction(ts);
        Supplier<IntToDoubleFunction> tDataSrc = () -> tData;
        ArrayList<LWSeries> seriesList = new ArrayList<>(rawData.size() - skipData.cardinality() - 1);
        for (int m = 1; m < displayHeaders.size(); m++) {
            if (skipData.get(m)) continue;
            final int col = seriesList.size();
            String header = displayHeaders.get(m);
            double[] rawDataCol = rawData.get(m);
            // Example: the tenth kept series (col 9) gets colour 9 % 8 = 1 and style 9 / 8 % 5 =
            // 1; the colour and style pairs repeat after 40 series.
            final int ixColor = col % SERIES_COLORS.length;
            final int ixStyle = col / SERIES_COLORS.length % SERIES_LINESTYLES.length;
            LWSeries s = new LWSeries(
                        tIxesSrc,
                        tDataSrc,
                        () -> dataMap.apply(rawDataCol),
                        header,
                        SERIES_COLORS[ixColor],
                        LWSeries.LINES | LWSeries.LEGEND | LWSeries.PICKABLE,
                        SERIES_LINESTYLES[ixStyle],
                        2
                    );
            seriesList.add(s);
        }
        return seriesList;
    }

    /**
     * The series is opened before it is added to the graph. If open fails, the error is shown and
     * the series is closed again so it is not left half-open. The range is recomputed only when
     * auto-range is on.
     */
    public void showSeries(int row)
    {
        LWSeries s = d_transformedData.get(row);
        try {
            s.open();
        }
        catch (Throwable t) {
            guiUtil.showError(this, Intl.intl(/*Error*/"Error"),
                    Intl.intl(/*Could not show results*/"Could not show results"), t);
            s.close();
            return;
        }

        d_graph.addSeries(s);
        if (d_autoRange) {
            updateAutoRange(true);
        }
        repaintGraph();
    }

    /**
     * The series leaves the graph at once, but closing it is deferred to the event queue.
     */
    public void hideSeries(int row)
    {
        LWSeries s = d_transformedData.get(row);
        d_graph.removeSeries(s);
        EventQueue.invokeLater(() -> {
            if (!d_graph.getSeries().contains(s)) { // unless it was shown again meanwhile
                s.close();
            }
        });

        if (d_autoRange) {
            updateAutoRange(true);
        }
        repaintGraph();
    }

    /**
     * Checking a row in d_list shows that row's series and unchecking it hides it; any other
     * message is ignored.
     */
    @Override
    public void update(Observable obs, Object obj)
    {
        if (obj instanceof CkBoxListPanel.EvtMessage) {
            CkBoxListPanel.EvtMessage msg = (CkBoxListPanel.EvtMessage)obj;
            if (msg.type == CkBoxListPanel.EvtMessage.CHECKED) {
                showSeries(msg.row);
            }
            else if (msg.type == CkBoxListPanel.EvtMessage.UNCHECKED) {
                hideSeries(msg.row);
            }
        }
    }

    /**
     * Labels the data point nearest the mouse with its coordinates, keeping at most one such
     * annotation on the graph at a time.
     */
    private static class MouseHandler extends MouseAdapter {
        private Graph d_graph;
        private Graph.Annotation d_annotation;
        private NumberFormat d_format;
        private final char d_separator;

        public MouseHandler(Graph g)
        {
            g.addMouseListener(this);
            g.addMouseMotionListener(this);

            d_graph = g;
            d_annotation = null;
            d_format = new DecimalFormat("######0.##");
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            char localeSep = symbols.getDecimalSeparator();
            // Coordinates print as "(x,y)". When the locale's decimal separator is a comma, ';'
            // separates the pair instead, for example "(1,5;2)", so the pair stays readable.
            d_separator = (localeSep != ',') ? ',' : ';';
        }

        public void mouseExited(MouseEvent evt)
        {
            if (d_annotation != null) {
                if (d_graph.removeAnnotation(d_annotation)) {
                    d_graph.repaint();
                }
            }
        }

        /**
         * The previous label is removed first. pickPoint is given 50 as its search distance, and
         * on a hit the point's x and y are looked up by index in the picked series and drawn in
         * its colour. The graph repaints only when a label was actually removed or added.
         */
        public void mouseMoved(MouseEvent evt)
        {
            boolean needRepaint = false;
            if (d_annotation != null) {
                needRepaint |= d_graph.removeAnnotation(d_annotation);
            }

            Graph.PickPointVal pickVal = new Graph.PickPointVal();
            boolean onPoint = d_graph.pickPoint(evt.getX(), evt.getY(), 50, pickVal);
            if (onPoint) {
                ISeries s = pickVal.series;
                double x = s.getX().applyAsDouble(pickVal.i);
                double y = s.getY().applyAsDouble(pickVal.i);

                d_annotation = new Graph.Annotation(
                        "(" + d_format.format(x) + d_separator + d_format.format(y) + ")",
                        new Point2D.Double(x, y),
                        s.getColor()
                    );
                needRepaint |= d_graph.addAnnotation(d_annotation);
            }

            if (needRepaint) {
                d_graph.repaint();
            }
        }
    }

    /**
     * A null file only resets the view to modeIfFail. Otherwise the CSV is read. A file whose path
     * ends in "_doors.csv" enables all four modes and the directional toggle and starts in
     * flow-rate mode, while any other file allows only counts. On any failure the view switches to
     * modeIfFail, and the error is rethrown, wrapped in IOException unless it already is one or a
     * cancellation.
     */
    public void loadDataFile(File f, final IMode modeIfFail, Optional<TaskProgress> progress)
        throws IOException
    {
        // Without a progress object a new TaskProgress is used, so the loader can call it
        // unconditionally.
        TaskProgress prog = progress.orElse(new TaskProgress());
        try {
            if (f == null) {
                setMode(modeIfFail);
                return;
            }

            setDataFile(f.getPath());
            loadCsvData(prog);

            IMode defaultMode;

            boolean doorsFile = f.getPath().endsWith("_doors.csv");
            if (doorsFile) {
                defaultMode = getFlowRateMode();
                d_rbmiCumulative.setEnabled(true);
                d_rbmiFlowRate.setEnabled(true);
                d_rbmiFlowRate.setSelected(true);
                d_rbmiSpFlow.setEnabled(true);
                d_showDoorDirDataAction.setEnabled(true);
            } else {
                defaultMode = getCountMode();
                d_rbmiCumulative.setEnabled(false);
                d_rbmiFlowRate.setEnabled(false);
                d_rbmiSpFlow.setEnabled(false);
                d_rbmiUsage.setSelected(true);
                d_showDoorDirDataAction.setEnabled(false);
            }

            // Must follow loadCsvData so the action records the newly loaded headers as its
            // originals; the toggle starts selected whenever annotations are present.
            d_annotateObjPathsAction.reset();
            d_annotateObjPathsAction.setEnabled(d_containsPathsAnnotations);
            d_annotateObjPathsAction.setSelected(d_containsPathsAnnotations);

            loadData(defaultMode);
        }
        catch (IOException | CancellationException e) {
            setMode(modeIfFail);
            throw e;
        }
        catch (Throwable t) {
            setMode(modeIfFail);
            throw new IOException(t);
        }
    }

    /** Calculates data from the current set of transform mode/filters. */
    private void loadData(final IMode mode)
        throws IOException
    {
        // The transform runs before setMode, so if the mode throws, setMode is not reached and the
        // previous view and series stay.
        List<LWSeries> xformed = Collections.emptyList();
        try {
            xformed = getTransformedData(mode);
        }
        catch (IOException t) {
            throw new IOException(t);
        }
        
        setMode(mode);
        // setMode has already emptied the list, so with no data loaded the list stays empty.
        if (!isDataValid()) {
            return;
        }

        // The new series replace the old ones without being closed first. The list is rebuilt from
        // their names and its first row is marked.
        d_transformedData = xformed;
        updateAutoRange(false);
        updateListBox();
        selectItem(0);
        d_graph.repaint();
    }

    /**
     * Recomputes series with lastMode after a filter or flag change. When the series count is
     * unchanged, each existing series object gets the new sources and name in place, so the graph
     * and the list keep their series and checks. Otherwise loadNewData matches series by name.
     */
    private void refreshData()
        throws IOException
    {
        if (!isDataValid()) {
            return;
        }

        List<LWSeries> newData = getTransformedData(lastMode);
        if (newData.size() == d_transformedData.size()) {
            // Update every series individually (faster)
            for (int i = 0; i < d_transformedData.size(); i++) {
                LWSeries oldSeries = d_transformedData.get(i);
                LWSeries newSeries = newData.get(i);
                oldSeries.setData(newSeries.getIndexesSrc(), newSeries.getXSrc(), newSeries.getYSrc());
                oldSeries.setName(newSeries.getName());
            }
        } else {
            loadNewData(newData);
        }
        updateAutoRange(true);
        repaintGraph();
    }

    /**
     * Each old series is hidden and matched to the first new series with the same name at or after
     * the last match, so order is preserved and names missing from the new data are dropped.
     * Matched old objects take over the new data and replace their counterparts in newData.
     * Checked rows that still exist are re-checked and shown at their new positions: old [A,B,C]
     * with B checked and new [A,Ax,B,C] shows B again as row 2.
     */
    private void loadNewData(List<LWSeries> newData) {
        // If there's a mismatched count then header flags changed thus we
        // have to match each series one-by-one (slower).
        Map<LWSeries, LWSeries> oldToNew = new LinkedHashMap<>();
        Map<LWSeries, Integer> oldToNewID = new LinkedHashMap<>();
        ArrayList<Integer> selected = new ArrayList<>();
        int runningIndex = 0;

        // Find data points mapped to series
        for (int i = 0; i < d_transformedData.size(); i++) {
            hideSeries(i);
            LWSeries oldSeries = d_transformedData.get(i);
            String dataName = oldSeries.getName();
            // locate correct index in case order is off
            for (int j = runningIndex; j < newData.size(); j++) {
                if (newData.get(j).getName().equals(dataName)) {
                    oldToNew.put(oldSeries, newData.get(j));
                    oldToNewID.put(oldSeries, j); // get position of new series
                    runningIndex = j + 1;
                    break;
                }
            }
            if (d_list.isSelected(i)
                    && oldToNewID.containsKey(oldSeries)) {
                selected.add(
                        oldToNewID.get(d_transformedData.get(i))
                    );
            }
        }

        // Overwrite data of old series and put all series in order
        int index;
        LWSeries newSeries;
        for (LWSeries old : oldToNew.keySet()) {
            newSeries = oldToNew.get(old);
            index = oldToNewID.get(old);
            old.setData(newSeries.getIndexesSrc(), newSeries.getXSrc(), newSeries.getYSrc());
            if (!old.isOpen()) {
                old.open();
            }

            newData.remove(index);
            newData.add(index, old);
            index++;
        }
        d_transformedData = newData;
        updateListBox();

        for (int i : selected) {
            // re-select correct series
            selectItem(i);
            showSeries(i);
        }
    }

    /**
     * Data counts as loaded once both headers and columns are set: both are null before the first
     * successful read, and empty lists after close.
     */
    private boolean isDataValid() {
        return d_rawHeaders != null && d_rawData != null;
    }

    /**
     * Any failure inside the mode becomes IOException; before data is loaded the result is an
     * empty list.
     */
    private List<LWSeries> getTransformedData(IMode mode) throws IOException {
        if (!isDataValid()) {
            return Collections.emptyList();
        }
        try {
            return mode.getTransformedData(d_rawHeaders, d_translatedHeaders, d_rawData);
        }
        catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Asks for a CSV file, starting from the current data file if there is one, and loads it
     * through open; a cancelled file dialog does nothing.
     */
    public class OpenAction extends AMerlinOp {
        public OpenAction() {}

        @Override
        public void run(MerlinApp app, MerlinData md)
        {
            File f = guiUtil.getOpenFile(Plot2dDlg.this,
                    app.getData(),
                    Optional.ofNullable(d_dataFile),
                    MerlinPrefs.OPEN_DIR_PREF, "csv",
                    "Comma Separated Values");
            if (f == null)
                return;
            Plot2dDlg.this.open(app, md, f);

        }
    }

    /**
     * Loads f under a progress monitor owned by this window when it is showing, otherwise by the
     * application's active frame. Returns true only on success. Load errors are reported in a
     * dialog and a cancellation is silent; in both cases loadDataFile has already fallen back to
     * count mode.
     */
    public boolean open(MerlinApp app, MerlinData md, File f) {
        Window msgWindow = isShowing() ? this : app.getActiveFrame();
        TaskProgress progress = new TaskProgress();
        guiProgressMonitor monitor = new guiProgressMonitor(msgWindow, Intl.intl(/*Loading Results*/"Loading Results"), true, progress);
        monitor.begin();
        try {
            //  Open the results.
            try {
                loadDataFile(f, getCountMode(), Optional.of(progress));
                return true;
            } catch (IOException e) {
                monitor.end();
                guiUtil.showError(msgWindow,
                    /*File Error*/Intl.intl("File Error"),
                    /*Unable to load file*/Intl.intl("Unable to load file"), e);
            } catch (CancellationException e) {} // nothing to report, user cancelled
        } finally {
            monitor.end();
        }
        return false;
    }

    /**
     * Ctrl+Q hides the window and then drops its data through close.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(Intl.intl(/*Close*/"Close"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent evt)
        {
            setVisible(false);
            close();
        }
    }

    /**
     * Turning auto-range on recomputes the range at once from the checked series; turning it off
     * keeps whatever range is current when series are later shown or hidden.
     */
    private class AutoRangeAction extends BooleanAction {
        public AutoRangeAction()
        {
            super(Intl.intl(/*Auto Range*/"Auto Range"), true);
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            super.actionPerformed(evt);
            d_autoRange = isSelected();
            if (d_autoRange) {
                updateAutoRange(true);
                d_graph.repaint();
            }
        }
    }

    private class SelectAll extends AbstractAction {
        public SelectAll()
        {
            super(Intl.intl(/*Select All*/"Select All"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent evt)
        {
            d_list.setSelectedAll(false);
            d_list.setSelectedAll(true);
            d_list.repaint();
        }
    }

    private class ClearSelection extends AbstractAction {
        public ClearSelection()
        {
            super(Intl.intl(/*Clear Selection*/"Clear Selection"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        }

        public void actionPerformed(ActionEvent evt)
        {
            d_list.setSelectedAll(false);
            d_list.repaint();
        }
    }

    /**
     * Renders the graph into an image twice its on-screen size by scaling the graphics context
     * before painting, then puts the image on the system clipboard. An unavailable clipboard is
     * reported in a dialog.
     */
    private class CopyGraphImage extends AbstractAction {
        public CopyGraphImage()
        {
            super(Intl.intl(/*Copy Graph Image*/"Copy Graph Image"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent evt)
        {
            Clipboard sysClip = getToolkit().getSystemClipboard();
            int scale = 2;
            BufferedImage img = new BufferedImage(
                        d_graph.getWidth()*scale,
                        d_graph.getHeight()*scale,
                        BufferedImage.TYPE_INT_ARGB
                    );
            Graphics2D g = (Graphics2D)img.getGraphics();
            g.scale(scale, scale);
            d_graph.paint(g);

            try {
                sysClip.setContents(new ImageTransferrable(img), null);
            }
            catch (IllegalStateException e) {
                guiUtil.showError(Application.getApp(),
                        /*Clipboard Unavailable*/Intl.intl("Clipboard Unavailable"),
                        /*The clipboard is unavailable.*/Intl.intl("The clipboard is unavailable."),
                        e);
            }

        }
    }

    private class ShowLegendAction extends BooleanAction {
        public ShowLegendAction()
        {
            super(/*Show Legend*/Intl.intl("Show Legend"), d_autoRange);
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            super.actionPerformed(evt);
            d_graph.setLegendVisible(isSelected());
            d_graph.repaint();
        }
    }

    /**
     * Switches to raw per-step flow rates; setFilterType ignores the choice if the current filter
     * is already unfiltered.
     */
    private class NoFilterAction extends BooleanAction {
        public NoFilterAction(String name) {
            super(name, false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
            setFilterType(new Unfiltered());
        }
    }

    /**
     * The last cutoff entered becomes the default for the next prompt; it starts at the same 0.05
     * as the dialog's initial filter.
     */
    private class LPFAction extends BooleanAction {

        private double d_f0 = 0.05;

        public LPFAction(String name) {
            super(name, false);

            String tt = /*Filters the flowrate using a biquad low-pass filter.*/Intl.intl("Filters the flowrate using a biquad low-pass filter.");
            tt = "<html>" + tt + "</html>";
            putValue(SHORT_DESCRIPTION, tt);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            super.actionPerformed(e);

            String title = /*Enter Cutoff Frequency*/Intl.intl("Enter Cutoff Frequency");
            String msg = "<html>" + 
                    /*Enter the cutoff frequency<br>(lower values produce smoother graphs):*/Intl.intl("Enter the cutoff frequency<br>(lower values produce smoother graphs):") +
                    "</html>";
            
            // Only values above zero are accepted; null means the prompt was cancelled.
            Double f0 = guiInputDlg.getDouble(
                                    Plot2dDlg.this, // parent window
                                    title,          // dialog title
                                    msg,            // message
                                    DoubleVR.above(0.0, false),
                                    d_f0            // default value
                                );
            if (f0 == null) {
                // On cancel the filter stays unchanged, so after this event finishes the menu
                // selection is set back to the item that matches d_filter.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterFromData();
                    }
                });
                return;
            }
            d_f0 = f0;
            setFilterType(new LPF(f0));
        }
    }

    /**
     * Prompts for an averaging period with units, converts it to seconds to build MovingAvg, and
     * remembers it as the next default, which starts at 10 s.
     */
    private class MovingAvgAction extends BooleanAction {

        private UnitDouble d_avgPeriod = new UnitDouble(10.0, SI.SECOND);

        public MovingAvgAction(String name) {
            super(name, false);

            String tt = /*Filters the flowrate using a sliding time average.*/Intl.intl("Filters the flowrate using a sliding time average.");
            tt = "<html>" + tt + "</html>";
            putValue(SHORT_DESCRIPTION, tt);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            super.actionPerformed(e);

            String title = /*Enter Averaging Period*/Intl.intl("Enter Averaging Period");
            String msg = /*Enter the averaging period:*/Intl.intl("Enter the averaging period:");
            
            UnitDouble period = guiInputDlg.getUnitDouble(
                                    Plot2dDlg.this, // parent window
                                    title,          // dialog title
                                    msg,            // message
                                    UnitDoubleVR.above(0.0, SI.SECOND, false),
                                    d_avgPeriod     // default value
                                );
            if (period == null) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterFromData();
                    }
                });
                return;
            }
            d_avgPeriod = period;
            setFilterType(new MovingAvg(period.getValue(SI.SECOND)));
        }
    }

    /**
     * Reloads the series through loadData with this item's mode. Failures print a trace and show a
     * message, and the previous view stays.
     */
    private class ModeSelectorAction extends AbstractAction {
        private IMode d_mode;

        public ModeSelectorAction(String actionName, IMode mode)
        {
            super(actionName);
            d_mode = mode;
        }

        public void actionPerformed(ActionEvent evt)
        {
            try {
                loadData(d_mode);
            }
            catch (IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(Plot2dDlg.this,
                        Intl.intl(/*Could not change mode*/"Could not change mode"),
                        Intl.intl(/*Mode Error*/"Mode Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Wraps the array without copying it, so later writes to the array show through the function.
     */
    private static IntToDoubleFunction toIntFunction(double[] arr) {
        return i -> arr[i];
    }

    /**
     * Plots the stored values unchanged and does not support averaging. Only the direction rule
     * hides columns here, so the columns that isColumnVisible drops stay visible in this mode.
     */
    public static class CountMode implements IMode {
        private final Function<String, Boolean> d_isColumnVisible;

        public CountMode(Function<String, Boolean> isColumnVisible) {
            d_isColumnVisible = isColumnVisible;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl(/*Number of Occupants in Selected Rooms*/"Number of Occupants in Selected Rooms");
        }

        @Override
        public String getModeName() {
            return Intl.intl(/*Occupant Counts*/"Occupant Counts");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl(/*Number of Occupants*/"Number of Occupants");
        }

        @Override
        public List<LWSeries> getTransformedData(List<String> rawHeaders, List<String> displayHeaders, List<double[]> rawData)
        {
            BitSet removals = new BitSet();
            for (int i = 0; i < rawHeaders.size(); i++) {
                String header = rawHeaders.get(i);
                if (!d_isColumnVisible.apply(header)) {
                    removals.set(i);
                }
            }

            // Column 0 supplies the time axis.
            return toSeries(rawData.get(0),
                        displayHeaders,
                        rawData, removals,
                        datacol -> toIntFunction(datacol) // raw data
                    );
        }

        @Override
        public boolean supportsAveraging() {
            return false;
        }
    }

    /**
     * Divides each flow-rate series by an effective width: the first-row value of a door's width
     * column minus the first-row value of its total-boundary column. It relies on the series order
     * from FlowRateMode to pair series with those columns.
     */
    public class SpecificFlowMode extends FlowRateMode {

        private SpecificFlowMode(IFilterType filter, Function<String, Boolean> isColumnVisible) {
            super(filter, isColumnVisible);
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl(/*Specific Flow for Selected Doors*/"Specific Flow for Selected Doors");
        }

        @Override
        public String getModeName() {
            return Intl.intl(/*Specific Flow*/"Specific Flow");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl(/*Specific Flow (pers/s-m)*/"Specific Flow (pers/s-m)");
        }

        @Override
        public List<LWSeries> getTransformedData(List<String> rawHeaders, List<String> displayHeaders, List<double[]> rawData)
        {
            // Headers and columns must line up one-to-one to locate the width columns.
            if (rawHeaders.size() != rawData.size()) {
                return Collections.emptyList();
            }

            List<LWSeries> flowRates = super.getTransformedData(rawHeaders, displayHeaders, rawData);
            if (flowRates.isEmpty()) {
                return flowRates;
            }

            List<Double> widths         = new ArrayList<>();
            List<Double> totalBoundaries    = new ArrayList<>();

            // Extract data column
            for (int i = 0; i < rawHeaders.size(); i++) {
                double[] rowData = rawData.get(i);
                String colTitle = rawHeaders.get(i);
                // Only the first row is read for width and boundary, and an empty column counts as
                // 0.
                if (colTitle.endsWith(DoorUsageWriter.Header.WIDTH.val.fileStr)) {
                    double width = rowData.length == 0 ? 0 : rowData[0];
                    widths  .add(width);
                }
                if (colTitle.endsWith(DoorUsageWriter.Header.TOTAL_BOUNDARY.val.fileStr)) {
                    double width = rowData.length == 0 ? 0 : rowData[0];
                    totalBoundaries.add(width);
                }
            }
            assert widths.size() == totalBoundaries  .size();
            if (widths.size() != totalBoundaries.size()) {
                return Collections.emptyList();
            }

            // Match data column to flow rate series
            int effWidthIndex = -1;
            // Widths are paired by position. Each series whose name lacks the translated YP, YN,
            // XP and XN suffixes advances the index, and series with those suffixes reuse the
            // width of the last series without them. Example: width 0.9 and boundary 0.3 give an
            // effective width of 0.6, so a flow rate of 1.5 becomes 2.5.
            for (int i = 0; i < flowRates.size(); i++) {
                LWSeries flowRateSeries = flowRates.get(i);
                String sname = flowRateSeries.getName();
                if (!sname.endsWith(DoorUsageWriter.Header.YP.val.intlStr)
                    && !sname.endsWith(DoorUsageWriter.Header.YN.val.intlStr)
                    && !sname.endsWith(DoorUsageWriter.Header.XP.val.intlStr)
                    && !sname.endsWith(DoorUsageWriter.Header.XN.val.intlStr))
                {
                    effWidthIndex++;    // header is for total flow rate
                }

                double width = widths.get(effWidthIndex);
                double boundary = totalBoundaries.get(effWidthIndex);

                double effWidth = width - boundary;
                double iEffWidth = 1.0/effWidth;
                                
                Supplier<IntToDoubleFunction> ySrc = flowRateSeries.getYSrc();
                // The new y source wraps the flow-rate source, so the filter still runs lazily and
                // the factor is applied index by index.
                Supplier<IntToDoubleFunction> newYSrc = () -> {
                    IntToDoubleFunction baseFunc = ySrc.get();
                    return i1 -> {
                        return baseFunc.applyAsDouble(i1) * iEffWidth;
                    };
                };

                flowRateSeries.setData(flowRateSeries.getIndexesSrc(),
                            flowRateSeries.getXSrc(),
                            newYSrc);
            }

            return flowRates;
        }
    }

    /**
     * Used by the flow and cumulative modes: headers ending in any of the listed door or room
     * writer file suffixes are dropped, and then the direction rule applies.
     */
    private boolean isColumnVisible(String header)
    {
        return !header.endsWith(DoorUsageWriter.Header.EXITED_TOTAL.val.fileStr)
        && !header.endsWith(DoorUsageWriter.Header.REMAINING_TOTAL.val.fileStr)
        && !header.endsWith(DoorUsageWriter.Header.Q.val.fileStr)
        && !header.endsWith(DoorUsageWriter.Header.WIDTH.val.fileStr)
        && !header.endsWith(DoorUsageWriter.Header.TOTAL_BOUNDARY.val.fileStr)
        && !header.endsWith(RoomUsageWriter.Header.EXITED_TOTAL.val.fileStr)
        && !header.endsWith(RoomUsageWriter.Header.REMAINING_TOTAL.val.fileStr)
        && isColumnVisibleDirections(header)
        ;
    }

    /**
     * Headers ending in the YP, YN, XP or XN file suffixes pass only while d_showDoorDirData is
     * set, which the Include Directional Data item controls; all other headers pass.
     */
    private boolean isColumnVisibleDirections(String header) {
        return (d_showDoorDirData
        || !header.endsWith(DoorUsageWriter.Header.YP.val.fileStr)
        && !header.endsWith(DoorUsageWriter.Header.YN.val.fileStr)
        && !header.endsWith(DoorUsageWriter.Header.XP.val.fileStr)
        && !header.endsWith(DoorUsageWriter.Header.XN.val.fileStr));
    }

    /**
     * Turns per-step counts into flow rates through the current filter. The filter may resample
     * the time axis, so the x values also come from the pair it returns.
     */
    public static class FlowRateMode implements IMode {

        private IFilterType d_filter;
        private Function<String, Boolean> d_isColumnVisible;

        private FlowRateMode(IFilterType filter, Function<String, Boolean> isColumnVisible) {
            d_filter = filter;
            d_isColumnVisible = isColumnVisible;
        }

        public void setFilter(IFilterType filter) {
            d_filter = filter;
        }

        public IFilterType getFilter() {
            return d_filter;
        }

        @Override
        public String getGraphTitle() {
            return /*Flow Rates for Selected Doors*/Intl.intl("Flow Rates for Selected Doors");
        }

        @Override
        public String getModeName() {
            return Intl.intl(/*Flow Rates*/"Flow Rates");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl(/*Flow Rate (pers/s)*/"Flow Rate (pers/s)");
        }

        @Override
        public List<LWSeries> getTransformedData(List<String> rawHeaders, List<String> displayHeaders, List<double[]> rawData)
        {
            // Needs the time column plus at least one data column, and exactly one array per
            // header.
            if (rawHeaders.size() < 2 || rawData.size() != rawHeaders.size()) {
                return Collections.EMPTY_LIST;
            }

            //  Limit the user options here so the number of series selection boxes is
            //  undoubled.
            BitSet removals = new BitSet();
            for (int i = 0; i < rawHeaders.size(); i++) {
                String header = rawHeaders.get(i);
                if (!d_isColumnVisible.apply(header)) {
                    removals.set(i);
                }
            }

            final int numRemovals = removals.cardinality();
            // Example: with five headers and four removed, at most the time column is left, so
            // nothing is plotted.
            if (numRemovals >= rawHeaders.size() - 1) {
                return Collections.EMPTY_LIST;
            }

            double[] rawTs = rawData.get(0);

            Pair<double[], Function<double[], IntToDoubleFunction>> series = d_filter.getSeries(rawTs);
            return toSeries(series.v1,
                        displayHeaders,
                        rawData, removals,
                        series.v2
                    );
        }

        @Override
        public boolean supportsAveraging() {
            return true;
        }
    }

    /**
     * Plots running totals of each visible column; does not support averaging.
     */
    public static class AccumulateMode implements IMode {
        private final Function<String, Boolean> d_isColumnVisible;

        public AccumulateMode(Function<String, Boolean> isColumnVisible) {
            d_isColumnVisible = isColumnVisible;
        }

        @Override
        public String getGraphTitle() {
            return Intl.intl(/*Total Number of Occupants to Use Selected Doors*/"Total Number of Occupants to Use Selected Doors");
        }

        @Override
        public String getModeName() {
            return Intl.intl(/*Cumulative Occupant Counts*/"Cumulative Occupant Counts");
        }

        @Override
        public String getAxisTitleY() {
            return Intl.intl(/*Cumulative Number of Occupants*/"Cumulative Number of Occupants");
        }

        @Override
        public List<LWSeries> getTransformedData(List<String> rawHeaders, List<String> displayHeaders, List<double[]> rawData) {
            BitSet removals = new BitSet();
            for (int i = 0; i < rawHeaders.size(); i++) {
                String header = rawHeaders.get(i);
                if (!d_isColumnVisible.apply(header)) {
                    removals.set(i);
                }
            }

            double[] ts = rawData.get(0);
            // Works on a copy so the stored column keeps its per-step values for the other modes:
            // [1,0,2] becomes [1,1,3].
            Function<double[], IntToDoubleFunction> dataFilter = datacol -> {
                double[] data = Arrays.copyOf(datacol, datacol.length);
                for (int i = 1; i < data.length; i++) {
                    data[i] += data[i - 1];
                }
                return toIntFunction(data);
            };

            return toSeries(
                        ts,
                        displayHeaders,
                        rawData,
                        removals,
                        dataFilter
                    );
        }

        @Override
        public boolean supportsAveraging() {
            return false;
        }
    }

    /**
     * A filter returns the time axis to plot together with a function that turns one raw column of
     * per-step counts into y values on that axis.
     */
    private interface IFilterType {
        public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(double[] rawTs);
    }

    /**
     * y[i] = count[i] / (t[i] - t[i-1]), with 0 at the first time: times 0,2,5 and counts 0,4,6
     * give 0,2,2. Its equals makes setFilterType treat any two instances as the same filter.
     */
    private static class Unfiltered implements IFilterType {
        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof Unfiltered;
        }

        @Override
        public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(double[] rawTs) {
            final double[] ts = rawTs;
            Function<double[], IntToDoubleFunction> map = rawdatacol -> {
                return (int i) -> {
                    if (i == 0) {
                        return 0.0;
                    }
                    double dt = ts[i] - ts[i - 1];
                    return rawdatacol[i] / dt;
                };
            };
            return new Pair<>(rawTs, map);
        }

    }

    /**
     * Used when there are too few times to resample: there are no x values, and y is NaN for any
     * index.
     */
    private static Pair<double[], Function<double[], IntToDoubleFunction>> newEmptySeries() {
        return new Pair<>(new double[0],
                    (double[] rawTs) -> {
                        return (int i) -> Double.NaN;
                    });
    }

    /**
     * Resamples onto evenly spaced times and runs a biquad low-pass over the step flow rates,
     * using the cutoff entered by the user.
     */
    private static class LPF implements IFilterType {

        public final double f0;

        public LPF(double f0) {
            this.f0 = f0;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof LPF && ((LPF)obj).f0 == f0;
        }

        @Override
        public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(final double[] rawTs) {
                        
            //  Calculate the typical sampling frequency of the raw data.
            if (rawTs.length < 2) {
                return newEmptySeries();
            }
            double avgDt = 0.0;
            for (int i = 1; i < rawTs.length; i++) {
                double dt = rawTs[i]-rawTs[i-1];
                avgDt += dt;
            }
            // Example: times 0,1,...,10 give avgDt 1, fs 2 and sampleDT 0.5, so numT is floor(10 /
            // 0.5) = 20 samples at 0, 0.5, ..., 9.5; the last raw time itself is not sampled.
            avgDt /= (rawTs.length-1);

            double fs = SAMPLE_FREQ_FACTOR/avgDt;
            double sampleDT = 1.0/fs;

            //  Calculate our sampling times.
            double mint = rawTs[0];
            double maxt = rawTs[rawTs.length-1];
            final int numT = (int)Math.floor((maxt-mint)/sampleDT);
            // numT is 0 when the whole span is shorter than one sample step, which includes equal
            // first and last times.
            if (numT == 0) {
                return newEmptySeries();
            }
            final double[] sampleTs = new double[numT];
            for (int m = 0; m < numT; m++) {
                sampleTs[m] = mint+m*sampleDT;
            }

            Function<double[], IntToDoubleFunction> map = rawDataCol -> {
                        // Filter data and presample using generalized 2nd-order filter
                        double[] sampleDataCol = new double[sampleTs.length];
                        // A fresh filter for each column, because the biquad carries state from
                        // one filter call to the next.
                        EQBiquadFilter filter = EQBiquadFilter.lfp(f0, fs, Q, 0.0);
                        int rawIx = 1;

                        //  We step through the samples, making sure the previous raw
                        //  sample has a time before the current sample.
                        sampleDataCol[0] = 0.0;
                        int sampleIx = 1;
                        // rawIx moves forward while the sample time is at or past its raw time
                        // (within 1e-9), stopping at the last raw index. The step ending at rawIx
                        // then supplies the flow rate: for sample time 0.5 and raw times 0 and 1,
                        // rawIx stays 1 and the count at index 0 is divided by dt 1. Sample 0 is
                        // left at 0.
                        while (sampleIx < sampleTs.length) {
                            double sampleT = sampleTs[sampleIx];
                            double rawT = rawTs[rawIx];
                            if (rawIx < rawDataCol.length - 1 && theUtil.ge(sampleT, rawT, 1e-9)) {
                                rawIx++;
                                continue;
                            }

                            //  Calculate the flow rate, being sure to use the count from
                            //  and the DT previous to the current raw value.
                            double rawOccCount = rawDataCol[rawIx-1];
                            double rawDt = rawTs[rawIx]-rawTs[rawIx-1];
                            double flowrate = rawOccCount/rawDt;
                            //
                            //  Filter the flowrate using the biquad.
                            //
                            sampleDataCol[sampleIx++] = filter.filter(flowrate);
                        }
                        return ix -> sampleDataCol[ix];
                    };

            return new Pair<>(sampleTs, map);
        }
    }

    /**
     * For each time, averages the flow rate over the preceding period seconds, weighting each step
     * by the time it covers.
     */
    private static class MovingAvg implements IFilterType {

        public final double period;

        public MovingAvg(double period) {
            this.period = period;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof MovingAvg && ((MovingAvg)obj).period == period;
        }

        @Override
        public Pair<double[], Function<double[], IntToDoubleFunction>> getSeries(final double[] rawTs) {
            final double avgPeriod = period;

            Function<double[], IntToDoubleFunction> map = rawDataCol -> {
                final double[] sampleDataCol = new double[rawDataCol.length];
                for (int i = 0; i < rawDataCol.length; i++) {
                    double tAccum = 0.0;
                    double avgFlowrate = 0.0;
                    // Walks back from i, adding rate times dtPeriod over period, and trims the
                    // oldest step so the total weight reaches the period. Example: period 3 with 2
                    // s steps at rates r2 then r1 gives r2*2/3 + r1*1/3. Near the start fewer
                    // steps fit but the sum is still divided by the full period, so early values
                    // are smaller. Index 0 is always 0, and zero-length steps count as rate 0.
                    for (int j = i; j > 0; j--) {
                        //  Calculate the flow rate.
                        double dt = rawTs[j] - rawTs[j - 1];
                        double count = rawDataCol[j];
                        double flowrate = dt > 0 ? count / dt : 0.0;

                        //  Add the time segment to the appropriate rolling average.
                        double dtPeriod = Math.min(dt, avgPeriod - tAccum);
                        
                        double flowratePeriod = flowrate * dtPeriod / avgPeriod;
                        avgFlowrate += flowratePeriod;

                        //  Increment the accumulated time.
                        tAccum += dtPeriod;

                        //  Check for completion.
                        if (theUtil.ge(tAccum, avgPeriod, 1e-9)) {
                            break;
                        }
                    }
                    sampleDataCol[i] = avgFlowrate;
                }
                return ix -> sampleDataCol[ix];
            };

            return new Pair<>(rawTs, map);
        }
    }

    /**
     * Toggling changes which columns the modes keep, and refreshData then rebuilds the series.
     */
    private class ShowDirDataAction extends BooleanAction {
        public ShowDirDataAction() {
            super(Intl.intl(/*Include Directional Data*/"Include Directional Data"), d_showDoorDirData);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            super.actionPerformed(evt);
            d_showDoorDirData = isSelected();
            try {
                refreshData();
            }
            catch (IOException e) {
                // the graph still shows the data as it was: so do the flag and the menu
                d_showDoorDirData = !d_showDoorDirData;
                setSelected(d_showDoorDirData);
                guiUtil.showError(Plot2dDlg.this, Intl.intl(/*Error*/"Error"),
                        Intl.intl(/*Could not show results*/"Could not show results"), e);
            }
        }
    }

    /**
     * Toggles whether series names keep their group-path prefixes. reset stores the loaded headers
     * as originals. Turning the toggle off builds, once per file, copies cut after the last
     * ANNOTATION_MARK and swaps them into d_rawHeaders and d_translatedHeaders; turning it on
     * swaps the originals back. Checked rows are marked again after the list is rebuilt.
     */
    private class AnnotateObjPathsAction extends BooleanAction {
        private List<String> shortenedHeaders = new ArrayList<>();
        private List<String> shortenedTranslatedHeaders = new ArrayList<>();
        private List<String> originalHeaders;
        private List<String> originalTranslatedHeaders;

        public AnnotateObjPathsAction() {
            super(Intl.intl(/*Show Group Names*/"Show Group Names"), d_annotateObjPaths);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            super.actionPerformed(evt);
            d_annotateObjPaths = isSelected();

            ArrayList<Integer> selected = new ArrayList<>();

            // Copy headers with annotations removed
            calculateShortenedHeaders();
            if (d_annotateObjPaths) {
                d_rawHeaders = originalHeaders;
                d_translatedHeaders = originalTranslatedHeaders;
            } else {
                d_rawHeaders = shortenedHeaders;
                d_translatedHeaders = shortenedTranslatedHeaders;
            }

            try {
                refreshData();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            // Collected by row index after refreshData, so updateListBox can then re-mark the same
            // rows.
            for (int i = 0; i < d_transformedData.size(); i++) {
                if (d_list.isSelected(i)) {
                    selected.add(i);
                }
            }

            // Reset ListBox and keep selection
            updateListBox();
            for (int i : selected) {
                d_list.setSelected(i, true);
            }
        }

        /**
         * Example: "A->B->door1" becomes "door1", and headers without the mark are kept as they
         * are. The copies are built only while the toggle is off and the cache is empty, so they
         * come from the originals once per file.
         */
        private void calculateShortenedHeaders() {
            if (!d_annotateObjPaths && shortenedHeaders.isEmpty()) {
                for (int i = 0; i < d_rawHeaders.size(); i++) {
                    String rawName = d_rawHeaders.get(i);
                    String translatedName = d_translatedHeaders.get(i);

                    // Insert shortened headers
                    int ix = rawName.lastIndexOf(ANNOTATION_MARK);
                    String newRawName = ix == -1 ? rawName : rawName.substring(ix + ANNOTATION_MARK.length());
                    int ix2 = translatedName.lastIndexOf(ANNOTATION_MARK);
                    String newTranslatedName = ix2 == -1 ? translatedName : translatedName.substring(ix2 + ANNOTATION_MARK.length());
                    shortenedHeaders.add(newRawName);
                    shortenedTranslatedHeaders.add(newTranslatedName);
                }
            }
        }

        /**
         * Called after each file load: clears the cached shortened headers and takes the freshly
         * loaded headers as the originals.
         */
        public void reset() {
            shortenedHeaders.clear();
            shortenedTranslatedHeaders.clear();

            // Reset to current default headers
            originalHeaders = d_rawHeaders;
            originalTranslatedHeaders = d_translatedHeaders;
        }
    }
}
