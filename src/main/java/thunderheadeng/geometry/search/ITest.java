package thunderheadeng.geometry.search;

import javax.vecmath.Point3d;

/** A search region: how a ball of radius r at p lies against it. */
public interface ITest {
	Containment test(Point3d p, double r);
}
