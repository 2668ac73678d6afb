/**
 * Search node ranked by depth plus Manhattan distance to PathFinder's static goal; parent links
 * trace the path back.
 */
final class PathNode
{
  int x;
  int y;
  int depth;
  int heuristic;
  int estimate;
  PathNode parent;
  PathNode child;

  public PathNode(int x, int y, PathNode parent)
  {
    this.x = x;
    this.y = y;
    this.parent = parent;
    // Manhattan distance to the goal
    this.heuristic = (Math.abs(PathFinder.goalY - y) + Math.abs(PathFinder.goalX - x));
    if (this.parent != null)
      this.depth = (this.parent.depth + 1);
    else
      this.depth = 0;
    // PathFinder.goalX and goalY must be set before construction, because the heuristic and
    // estimate are computed only once, here.
    this.estimate = (this.depth + this.heuristic);
  }

  public PathNode()
  {
  }
}
