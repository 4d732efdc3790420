package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

/** A measurement region: a named box in which the simulator reports density. */
public class Region implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String name;
	public final AABox area;

	public Region(String name, AABox area) {
		this.name = name;
		this.area = area;
	}
}
