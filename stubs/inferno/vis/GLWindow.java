package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.Engine;
import inferno.sim.OccAgent;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;
import javax.vecmath.Point3d;

/**
 * Stand-in for the simulator's OpenGL debug view (a 3D renderer, not available here): a plain Swing
 * window drawing from above what {@link #render(List)} hands it: the navigation mesh's triangles
 * (rooms grey, doors green, stairs and ramps tan) and edges (walls black), each node's name, and the
 * occupants as circles of their body radius. Clicking an occupant selects it and shows its
 * {@link LocallyQuickestTable}; the button runs or pauses the simulation.
 */
public class GLWindow extends JFrame {
	private final Engine d_engine;
	private final LocallyQuickestTable d_table;
	private final JButton d_run = new JButton();
	private List<Object> d_objs = new ArrayList<>();
	private OccAgent d_selected;
	private double d_scale = 1, d_x0, d_y1;

	private final JPanel d_view = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			draw((Graphics2D) g);
		}
	};

	/** The debug view titled title over the run of engine. */
	public GLWindow(String title, Engine engine) {
		super(title);
		d_engine = engine;
		d_table = new LocallyQuickestTable(engine.getKB());
		try {
			d_table.initModel(OccAgent.class.getName());
			d_table.d_tableModel.fireTableStructureChanged();
		} catch (SecurityException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		d_view.setBackground(Color.WHITE);
		d_view.setPreferredSize(new Dimension(700, 500));
		d_view.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				select(e.getX(), e.getY());
			}
		});
		d_run.addActionListener(e -> {
			if (d_engine.isPaused())
				d_engine.resume();
			else
				d_engine.pause();
			updateButton();
		});
		updateButton();
		JPanel top = new JPanel();
		top.add(d_run);
		add(top, BorderLayout.NORTH);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, d_view, d_table.getPanel()), BorderLayout.CENTER);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
	}

	private void updateButton() {
		d_run.setText(d_engine.isPaused() ? "Run" : "Pause");
		d_run.setEnabled(!d_engine.isFinished());
	}

	/** Draws objs (mesh vertices, edges and triangles, nodes, occupants; others are skipped). */
	public void render(List<Object> objs) {
		d_objs = new ArrayList<>(objs);
		updateButton();
		if (d_selected != null)
			d_table.update(List.of(d_selected.getOcc()));
		d_view.repaint();
	}

	private void fit() {
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (Object o : d_objs)
			if (o instanceof Tri)
				for (var v : ((Tri) o).v) {
					x0 = Math.min(x0, v.p.x);
					y0 = Math.min(y0, v.p.y);
					x1 = Math.max(x1, v.p.x);
					y1 = Math.max(y1, v.p.y);
				}
		if (x0 > x1)
			return;
		double m = 20;
		d_scale = Math.min((d_view.getWidth() - 2 * m) / Math.max(x1 - x0, 1e-6), (d_view.getHeight() - 2 * m) / Math.max(y1 - y0, 1e-6));
		d_x0 = x0 - m / d_scale;
		d_y1 = y1 + m / d_scale;
	}

	private double sx(double x) {
		return (x - d_x0) * d_scale;
	}

	private double sy(double y) {
		return (d_y1 - y) * d_scale;
	}

	private void draw(Graphics2D g) {
		updateButton();
		fit();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Map<ANode, Point3d> centres = new HashMap<>();
		Map<ANode, Integer> counts = new HashMap<>();
		for (Object o : d_objs) {
			if (!(o instanceof Tri))
				continue;
			Tri t = (Tri) o;
			Path2D.Double p = new Path2D.Double();
			p.moveTo(sx(t.v[0].p.x), sy(t.v[0].p.y));
			p.lineTo(sx(t.v[1].p.x), sy(t.v[1].p.y));
			p.lineTo(sx(t.v[2].p.x), sy(t.v[2].p.y));
			p.closePath();
			g.setColor(t.node != null && t.node.isDoor() ? new Color(170, 230, 170)
					: t.terrain == Tri.Terrain.OPEN ? new Color(225, 225, 225) : new Color(230, 210, 160));
			g.fill(p);
			if (t.node != null) {
				centres.computeIfAbsent(t.node, n -> new Point3d()).add(t.centroid());
				counts.merge(t.node, 1, Integer::sum);
			}
		}
		for (Object o : d_objs) {
			if (!(o instanceof WingedEdge))
				continue;
			WingedEdge e = (WingedEdge) o;
			g.setColor(e.isBoundary() ? Color.BLACK : e.isDoor() ? new Color(0, 140, 0) : new Color(200, 200, 200));
			g.setStroke(new BasicStroke(e.isBoundary() || e.isDoor() ? 2f : 0.5f));
			g.draw(new Line2D.Double(sx(e.base.n1.p.x), sy(e.base.n1.p.y), sx(e.base.n2.p.x), sy(e.base.n2.p.y)));
		}
		g.setColor(Color.DARK_GRAY);
		for (Object o : d_objs)
			if (o instanceof ANode && centres.containsKey(o)) {
				Point3d c = centres.get(o);
				int n = counts.get(o);
				g.drawString(((ANode) o).name, (float) sx(c.x / n), (float) sy(c.y / n));
			}
		for (Object o : d_objs) {
			if (!(o instanceof OccAgent) || ((OccAgent) o).isDone())
				continue;
			OccAgent a = (OccAgent) o;
			double r = a.getOccupantRadius() * d_scale;
			Ellipse2D.Double c = new Ellipse2D.Double(sx(a.getPos().x) - r, sy(a.getPos().y) - r, 2 * r, 2 * r);
			g.setColor(a == d_selected ? Color.RED : new Color(40, 90, 220));
			g.fill(c);
		}
	}

	private void select(int x, int y) {
		d_selected = null;
		for (Object o : d_objs) {
			if (!(o instanceof OccAgent) || ((OccAgent) o).isDone())
				continue;
			OccAgent a = (OccAgent) o;
			double dx = sx(a.getPos().x) - x, dy = sy(a.getPos().y) - y, r = Math.max(a.getOccupantRadius() * d_scale, 4);
			a.setSelected(dx * dx + dy * dy <= r * r && d_selected == null);
			if (a.isSelected())
				d_selected = a;
		}
		d_table.update(d_selected == null ? null : List.of(d_selected.getOcc()));
		d_view.repaint();
	}
}
