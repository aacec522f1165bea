/*
 * Directed weighted edge used by the Bellman-Ford search.
 */
package head_tracker;

public class Edge {

	private Node source;

	private Node destination;

	private double costs;

	public Edge(Node source, Node destination, double costs) {
		super();
		this.source = source;
		this.destination = destination;
		// Subtracting 20 makes edge costs negative, so a longer path through more patches scores
		// lower.
		this.costs = costs - 20;
	}

	public Node getSource() {
		return source;
	}

	public Node getDestination() {
		return destination;
	}

	public double getCosts() {
		return costs;
	}

}
