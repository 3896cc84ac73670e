/*
 * Keeps the one element selected across all graphs in a single shared instance and notifies its
 * listeners on each set; null means nothing is selected.
 */
package gcla.model;

import gcla.model.support.SimpleGCLAModel;

/**
 * The element selected in the graphs, shared by all of them.
 */
public final class GCLAElementSelectionModel extends SimpleGCLAModel {

    private static final GCLAElementSelectionModel INSTANCE = new GCLAElementSelectionModel();

    private GCLAElement selectedElement;

    public static GCLAElementSelectionModel getInstance() {
        return INSTANCE;
    }

    public synchronized GCLAElement getSelectedElement() {
        return selectedElement;
    }

    public void setSelectedElement(GCLAElement element) {
        synchronized (this) {
            selectedElement = element;
        }
        // fireChange runs outside the lock, and it fires even when the same element is set again.
        fireChange();
    }
}
