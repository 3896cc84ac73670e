/*
 * Keeps a list of change listeners and calls each of them, in the order they were added, with one
 * ChangeEvent whose source is the model.
 */
package gcla.model.support;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A model that tells its listeners when it changed.
 */
public class SimpleGCLAModel {

    /**
     * Copy-on-write lets a listener add or remove listeners while fireChange iterates; such
     * changes apply from the next fire.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    protected void fireChange() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners) {
            listener.stateChanged(event);
        }
    }
}
