/*
 * Holds one match with a distance and a link to a previous node, so a chain can be walked back
 * through getPrevious.
 */
package head_tracker;

public class Node {
	private ColoredImagePatchMatch match;
	private double distance;
	private Node previous;
	
	public Node(ColoredImagePatchMatch match) {
		this.match = match;
		// Maximum value marks the distance as not yet set; previous stays null until a predecessor
		// is assigned.
		this.distance = Double.MAX_VALUE;
		this.previous = null;
	}
	
	public ColoredImagePatchMatch getMatch() {
		return this.match;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public double getDistance() {
		return this.distance;
	}
	
	public Node getPrevious() {
		return this.previous;
	}
	
	public void setPrevious(Node previous) {
		this.previous = previous;
	}
}
