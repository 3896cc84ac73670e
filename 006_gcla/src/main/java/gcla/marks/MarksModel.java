/*
 * Holds the marks of one GC log under three indexes: every mark ordered newest timestamp first,
 * per-category sets ordered by log line, and a lookup by log line. It also holds a nested model
 * recording which categories exist and which are visible. create resets the markline attributes,
 * makes sure a marks directory exists under the config directory, and loads saved user marks from
 * a file named after the log's UID. Each change made through addMark, removeMark or addAll fires a
 * change event and schedules a one-second-delayed rewrite of that file with only the user marks,
 * or deletes the file when none remain.
 */
package gcla.marks;

import gcla.api.GCLAConfig;
import gcla.model.GCLAContext;
import gcla.model.GCLog;
import gcla.model.support.SimpleGCLAModel;
import gcla.ui.Markline;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MarksModel extends SimpleGCLAModel {
    /**
     * Returned for categories that have no marks, so callers never receive null.
     */
    final static SortedSet<Mark> EMPTY = Collections.unmodifiableSortedSet(new TreeSet<Mark>());
    /**
     * Orders each category set by log line number, so two marks on the same line count as equal
     * and that set keeps only the first one added.
     */
    private final static Comparator<Mark> comparator = new ComparatorImpl();
    
    private final MarksCategoryModel categoriesModel = new MarksCategoryModel();
    private final Map<String, SortedSet<Mark>> marks = new HashMap<String, SortedSet<Mark>>();
    /**
     * o2 is compared before o1, giving newest first; marks with equal timestamps count as the same
     * element, so only the first one is kept.
     */
    private final SortedSet<Mark> allMarks = new TreeSet<Mark>(new Comparator<Mark>() {
        @Override
        public int compare(Mark o1, Mark o2) {
            return o2.getTimestamp().compareTo(o1.getTimestamp());
        }
    });
    /**
     * Holds one mark per line; adding a second mark on the same line replaces the first entry
     * here.
     */
    private final HashMap<Integer, Mark> lineToMarkMap = new HashMap<Integer, Mark>();
    /**
     * Static, so every model shares one thread, and saves for different logs run one after
     * another.
     */
    private static final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
    private final Path savedUserMarksFile;
    /**
     * The save currently pending, replaced on each change so that only the latest state gets
     * written.
     */
    private ScheduledFuture task;
    
    private MarksModel(Path savedUserMarksFile) {
        this.savedUserMarksFile = savedUserMarksFile;
    }
    
    public static MarksModel create(GCLog gcLog) {
        Markline.AttributesProvider.reset();
        Path configDir = GCLAConfig.getConfigDir().resolve("marks");
        if (!Files.exists(configDir)) {
            try {
                Files.createDirectories(configDir);
            } catch (IOException ex) {
                Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Each log gets its own file, keyed by its UID.
        Path savedUserMarksFile = configDir.resolve(gcLog.getLogUID());
        MarksModel model = new MarksModel(savedUserMarksFile);
        // A missing or unreadable file leaves the model empty instead of failing.
        if (Files.isReadable(savedUserMarksFile)) {
            try (BufferedReader br = Files.newBufferedReader(savedUserMarksFile, Charset.defaultCharset())) {
                String line;
                while ((line = br.readLine()) != null) {
                    try {
                        // Loading uses the silent add, so reading the file neither fires events
                        // nor schedules a rewrite of that same file.
                        model.addMarkSilently(Mark.fromExternalString(line));
                    } catch (IllegalArgumentException ex) {
                        // A malformed line is logged and skipped, and the remaining lines still
                        // load.
                        Logger.getLogger(MarksModel.class.getName()).log(Level.WARNING, ex.getMessage());
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return model;
    }

    /**
     * Locks the class rather than an instance, and does nothing when the context holds no
     * MarksModel.
     */
    public static synchronized void fireModelChange() {
        MarksModel model = GCLAContext.lookup(MarksModel.class);
        if (model != null) {
            model.fireModelChangeImpl();
        }
    }

    /**
     * Read-only live view; later additions and removals show through it.
     */
    public synchronized SortedSet<Mark> getMarks() {
        return Collections.unmodifiableSortedSet(allMarks);
    }

    public synchronized SortedSet<Mark> getMarks(String category) {
        SortedSet<Mark> res = marks.get(category);
        return res == null ? EMPTY : Collections.unmodifiableSortedSet(res);
    }

    public synchronized void addMark(Mark mark) {
        addMarkSilently(mark);
        fireModelChangeImpl();
    }
    
    /**
     * The mark leaves allMarks in any case, but the line entry, category cleanup and event happen
     * only if its category set actually held it. When a category's last mark goes, the category is
     * dropped from the map and from the categories model.
     */
    public synchronized void removeMark(Mark mark) {
        allMarks.remove(mark);
        String category = mark.getCategory();
        SortedSet<Mark> list = marks.get(category);
        if (list != null) {
            if (list.remove(mark)) {
                lineToMarkMap.remove(mark.getLogLineNumber());
                if (list.isEmpty()) {
                    marks.remove(category);
                    categoriesModel.removeCategory(category);
                }
                fireModelChangeImpl();
            }
        }
    }
    
    /**
     * Each add takes the lock separately, but only one event and one save are triggered at the
     * end; for example, 100 items give one change event.
     */
    public <T> void addAll(Iterable<T> data, Converter<T> converter) {
        for (T d : data) {
            addMarkSilently(converter.convert(d));
        }
        fireModelChangeImpl();
    }
    
    private synchronized void addMarkSilently(Mark mark) {
        allMarks.add(mark);
        String category = mark.getCategory();
        SortedSet<Mark> list = marks.get(category);
        // The first mark of a category creates its set and registers the category, which also
        // makes it visible.
        if (list == null) {
            list = new TreeSet<Mark>(comparator);
            marks.put(category, list);
            categoriesModel.addCategory(category);
        }
        list.add(mark);
        lineToMarkMap.put(mark.getLogLineNumber(), mark);
    }

    public synchronized MarksCategoryModel getCategoriesModel() {
        return categoriesModel;
    }
    
    private synchronized void fireModelChangeImpl() {
        fireChange();
        if (task != null) {
            // cancel(false) lets a save already running finish and drops only one that has not
            // started yet, so a burst of changes within a second ends in one write.
            task.cancel(false);
        }
        task = exec.schedule(new Runnable() {
            @Override
            public void run() {
                final SortedSet<Mark> userMarks = new TreeSet<Mark>();
                // Copies the user marks under the model lock so that the file I/O runs without
                // holding it; the copy uses Mark's natural ordering.
                synchronized(MarksModel.this) {
                    for (Mark mark : allMarks) {
                        if (mark.isUserMark()) {
                            userMarks.add(mark);
                        }
                    }
                }
                if (!userMarks.isEmpty()) {
                    try (BufferedWriter bw = Files.newBufferedWriter(savedUserMarksFile, Charset.defaultCharset())) {
                        for (Mark mark : userMarks) {
                            bw.write(mark.toExternalString());
                            bw.newLine();
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(GCLAConfig.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    // With no user marks left, the file is deleted so that the next create starts
                    // empty.
                    try {
                        if (Files.exists(savedUserMarksFile)) {
                            Files.delete(savedUserMarksFile);
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(MarksModel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * Returns null when no mark sits on that line.
     */
    public synchronized Mark getMarkAtLogLine(int line) {
        return lineToMarkMap.get(line);
    }
    
    /**
     * Tracks every category that has marks and the subset shown; the visible set stays within
     * allCategories because setVisible ignores unknown names.
     */
    public final class MarksCategoryModel extends SimpleGCLAModel {
        private final Set<String> visibleCategories = new HashSet<String>();
        private final Set<String> allCategories = new HashSet<String>();

        private MarksCategoryModel() {
        }
        
        private synchronized void addCategory(String category) {
            allCategories.add(category);
            // A newly seen category is shown at once, and an event fires only if it was not
            // already visible.
            if (visibleCategories.add(category)) {
                fireChange();
            }
        }
        
        private synchronized void removeCategory(String category) {
            visibleCategories.remove(category);
            // An event fires only if the category was actually known.
            if (allCategories.remove(category)) {
                fireChange();
            }
        }
        
        public synchronized boolean isVisible(String category) {
            return visibleCategories.contains(category);
        }
        
        public synchronized Set<String> getVisibleCategories() {
            return Collections.unmodifiableSet(visibleCategories);
        }
        
        public synchronized Set<String> getAllCategories() {
            return Collections.unmodifiableSet(allCategories);
        }
        
        public synchronized void setVisible(String category, boolean visible) {
            // Unknown categories are ignored, keeping the visible set a subset of all categories.
            if (!allCategories.contains(category)) {
                return;
            }
            if(visible) {
                if(visibleCategories.add(category)) {
                    fireChange();
                }
            } else {
                if(visibleCategories.remove(category)) {
                    fireChange();
                }
            }
        }

        public synchronized void setAllVisible(boolean visible) {
            if (visible) {
                // Because the visible set is a subset, differing sizes mean something is hidden:
                // with all={GC,User} and visible={GC}, the sizes 2 and 1 differ, so User is added
                // and an event fires.
                boolean notify = visibleCategories.size() != allCategories.size();
                if (visibleCategories.addAll(allCategories)) {
                    if (notify) {
                        fireChange();
                    }
                }
            } else {
                // Hiding everything fires an event only if something was visible before.
                boolean notify = !visibleCategories.isEmpty();
                visibleCategories.clear();
                if (notify) {
                    fireChange();
                }
            }
        }
    }
    
    private static class ComparatorImpl implements Comparator<Mark>, Serializable {
        @Override
        public int compare(Mark o1, Mark o2) {
            return o1.getLogLineNumber() - o2.getLogLineNumber();
        }
    }
    
    /**
     * Lets addAll turn items of any type into marks, one mark per item.
     */
    public static interface Converter<T> {
        public Mark convert(T item);
    }
}
