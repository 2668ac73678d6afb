import java.util.Vector;

public final class PathFinder extends Thread
{
	protected static int goalX;
	protected static int goalY;
	private static final int[] dx;
	private static final int[] dy;
	private static PathNode openList;
	private static PathNode closedList;
	private Vector queue;
	
	public PathFinder() {
		this.queue = new Vector();
	}
	
	public final void run() {
		while (true) {
			try {
				synchronized (this) {
					if (this.queue.size() == 0) {
						this.wait();
					}
				}
				this.processNext();
			}
			catch (Exception ex) {
				continue;
			}
		}
	}
	
	private void processNext() {
		final PathMover pathMover = (PathMover)this.queue.elementAt(0);
		this.queue.removeElementAt(0);
		findPath(pathMover.startX, pathMover.startY, pathMover.goalX, pathMover.goalY, pathMover);
	}
	
	public final synchronized void enqueue(final PathMover pathMover) {
		this.queue.addElement(pathMover);
		this.notifyAll();
	}
	
	private static void findPath(final int n, final int n2, final int goalX, final int goalY, final PathMover pathMover) {
		PathFinder.goalX = goalX;
		PathFinder.goalY = goalY;
		openList.child = null;
		closedList.child = null;
		appendNode(PathFinder.openList, new PathNode(n, n2, null));
		PathNode lowestCostNode = null;
		while (PathFinder.openList.child != null && ((lowestCostNode = lowestCostNode()).x != PathFinder.goalX || lowestCostNode.y != PathFinder.goalY)) {
			appendNode(PathFinder.closedList, lowestCostNode);
			removeNode(PathFinder.openList, lowestCostNode);
			for (int i = 0; i < 8; ++i) {
				final int n3 = lowestCostNode.x + PathFinder.dx[i];
				final int n4 = lowestCostNode.y + PathFinder.dy[i];
				if (n3 >= 0 && n3 < MainCanvas.mapView.mapCols && n4 >= 0 && n4 < MainCanvas.mapView.mapRows && !containsNode(n3, n4, PathFinder.openList) && !containsNode(n3, n4, PathFinder.closedList)) {
					if (MainCanvas.mapView.collisionGrid[n4 << 2][n3 << 2] <= 0) {
						appendNode(PathFinder.openList, new PathNode(n3, n4, lowestCostNode));
					}
				}
			}
		}
		if (PathFinder.openList.child != null || (lowestCostNode.x == n && lowestCostNode.y == n2)) {
			// waypoints packed as (y << 16) + x, collected from goal back to start
			final int[] array = new int[500];
			int n5 = 0;
			while (lowestCostNode != null) {
				array[n5++] = (lowestCostNode.y << 16) + lowestCostNode.x;
				lowestCostNode = lowestCostNode.parent;
			}
			pathMover.path = new int[n5];
			for (int j = 0; j < n5; ++j) {
				pathMover.path[n5 - j - 1] = array[j];
			}
			pathMover.onPathReady();
		}
		PathFinder.openList.child = null;
		PathFinder.closedList.child = null;
	}
	
	private static void appendNode(PathNode child, final PathNode pathNode) {
		while (child.child != null) {
			child = child.child;
		}
		child.child = pathNode;
	}
	
	private static void removeNode(PathNode node, final PathNode pathNode) {
		PathNode child = node;
		node = node.child;
		while (node != null) {
			if (node == pathNode) {
				child.child = node.child;
				node.child = null;
				return;
			}
			child = node;
			node = node.child;
		}
	}
	
	private static boolean containsNode(final int n, final int n2, PathNode child) {
		boolean b = false;
		for (child = child.child; child != null; child = child.child) {
			if (child.x == n && child.y == n2) {
				b = true;
				break;
			}
		}
		return b;
	}
	
	private static PathNode lowestCostNode() {
		PathNode child;
		PathNode child2 = child = PathFinder.openList.child;
		while (child.child != null) {
			child = child.child;
			if (child.estimate < child2.estimate) {
				child2 = child;
			}
		}
		return child2;
	}
	
	static {
		dx = new int[] { -1, 0, 1, -1, 1, -1, 0, 1 };
		dy = new int[] { -1, -1, -1, 0, 0, 1, 1, 1 };
		PathFinder.openList = new PathNode();
		PathFinder.closedList = new PathNode();
	}
}
