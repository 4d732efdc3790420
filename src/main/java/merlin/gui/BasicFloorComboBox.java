/*
 * Offers a combo box of floors ordered by ascending working Z, adding a null entry at the top,
 * shown under the given name, only when a name is supplied.
 */
package merlin.gui;

import java.util.Comparator;
import java.util.List;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/**
 * Floor combo box sorted by working Z, optionally with a null entry first.
 */
public class BasicFloorComboBox extends MerlinComboBox<Floor> {
    /**
     * Set only when a null name was given; getItems then inserts null at index 0.
     */
    private final boolean d_includeNull;
    
    public BasicFloorComboBox(MerlinData md) {
        // Passing no name means no null entry.
        this(md, null);
    }
    
    public BasicFloorComboBox(MerlinData md, String nullName) {
        super(md, Floor.class);
        setNullName(nullName);
        d_includeNull = nullName != null;
        setSorter(new Comparator<Floor>() {
            @Override
            public int compare(Floor o1, Floor o2) {
                return o1.getWorkingZ().compareTo(o2.getWorkingZ());
            }
        });
    }
    
    @Override
    protected List<Floor> getItems(MerlinData md) {
        List<Floor> floors = super.getItems(md);
        if (d_includeNull) {
            floors.add(0, null);
        }
        return floors;
    }
}
