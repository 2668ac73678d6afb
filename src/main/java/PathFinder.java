/*
 * Background thread that finds tile paths for PathMover objects over the map's collision grid.
 * enqueue() adds a mover and wakes run(); processNext() takes the oldest one and findPath()
 * searches from its start to its goal tile in eight directions, always expanding the open node
 * with the lowest estimate. A found path goes into the mover's path array, followed by
 * onPathReady(). The open and closed lists and goal are static and cleared and reused by each
 * search.
 */
import java.util.Vector;

public final class PathFinder extends Thread
{
	protected static int goalX;
	protected static int goalY;
	/**
	 * Neighbour offsets by index: NW, N, NE, W, E, SW, S, SE.
	 */
	private static final int[] dx;
	private static final int[] dy;
	/**
	 * Sentinel heads of lists linked through child; the head holds no search node.
	 */
	private static PathNode openList;
	private static PathNode closedList;
	private Vector queue;
	
	public PathFinder() {
		this.queue = new Vector();
	}
	
	public final void run() {
		while (true) {
			// Any exception, including an interrupt during wait(), is dropped and the loop
			// continues.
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
	
	private static void findPath(final int startX, final int startY, final int goalX, final int goalY, final PathMover pathMover) {
		PathFinder.goalX = goalX;
		PathFinder.goalY = goalY;
		openList.child = null;
		closedList.child = null;
		appendNode(PathFinder.openList, new PathNode(startX, startY, null));
		PathNode lowestCostNode = null;
		// The condition assigns lowestCostNode, so after the loop it holds the goal or the last
		// node expanded.
		while (PathFinder.openList.child != null && ((lowestCostNode = lowestCostNode()).x != PathFinder.goalX || lowestCostNode.y != PathFinder.goalY)) {
			// Appending first is fine because removeNode clears the node's child link, cutting off
			// the open-list tail the append briefly chained onto the closed list.
			appendNode(PathFinder.closedList, lowestCostNode);
			removeNode(PathFinder.openList, lowestCostNode);
			for (int i = 0; i < 8; ++i) {
				final int col = lowestCostNode.x + PathFinder.dx[i];
				final int row = lowestCostNode.y + PathFinder.dy[i];
				if (col >= 0 && col < MainCanvas.mapView.mapCols && row >= 0 && row < MainCanvas.mapView.mapRows && !containsNode(col, row, PathFinder.openList) && !containsNode(col, row, PathFinder.closedList)) {
					// Four grid cells per tile each way, so a tile is tested at its top-left cell;
					// values above 0 block.
					if (MainCanvas.mapView.collisionGrid[row << 2][col << 2] <= 0) {
						appendNode(PathFinder.openList, new PathNode(col, row, lowestCostNode));
					}
				}
			}
		}
		// Builds a path when the goal was reached, or a one-tile path when the start had no free
		// neighbour; otherwise no path and no callback.
		if (PathFinder.openList.child != null || (lowestCostNode.x == startX && lowestCostNode.y == startY)) {
			// waypoints packed as (y << 16) + x, collected from goal back to start
			final int[] waypoints = new int[500];
			int count = 0;
			while (lowestCostNode != null) {
				// Tile (12, 41) packs to 41 * 65536 + 12 = 2686988.
				waypoints[count++] = (lowestCostNode.y << 16) + lowestCostNode.x;
				lowestCostNode = lowestCostNode.parent;
			}
			pathMover.path = new int[count];
			for (int j = 0; j < count; ++j) {
				// Reversed so path[0] is the start and the last entry the goal.
				pathMover.path[count - j - 1] = waypoints[j];
			}
			pathMover.onPathReady();
		}
		PathFinder.openList.child = null;
		PathFinder.closedList.child = null;
	}
	
	private static void appendNode(PathNode list, final PathNode pathNode) {
		while (list.child != null) {
			list = list.child;
		}
		list.child = pathNode;
	}
	
	private static void removeNode(PathNode node, final PathNode pathNode) {
		PathNode previous = node;
		node = node.child;
		while (node != null) {
			if (node == pathNode) {
				previous.child = node.child;
				node.child = null;
				return;
			}
			previous = node;
			node = node.child;
		}
	}
	
	private static boolean containsNode(final int x, final int y, PathNode node) {
		for (node = node.child; node != null; node = node.child) {
			if (node.x == x && node.y == y) {
				return true;
			}
		}
		return false;
	}
	
	private static PathNode lowestCostNode() {
		PathNode node;
		PathNode lowest = node = PathFinder.openList.child;
		while (node.child != null) {
			node = node.child;
			if (node.estimate < lowest.estimate) {
				lowest = node;
			}
		}
		return lowest;
	}
	
	static {
		dx = new int[] { -1, 0, 1, -1, 1, -1, 0, 1 };
		dy = new int[] { -1, -1, -1, 0, 0, 1, 1, 1 };
		PathFinder.openList = new PathNode();
		PathFinder.closedList = new PathNode();
	}
}
