package com.velmetia.obf.stages;

/**
 * A port: its box, the anchor where edges attach (an offset from the center of the node or edge
 * end it belongs to) and its placement flags.
 */
public class PortLayout {
	private double x;
	private double y;
	private double width;
	private double height;
	private byte placement;
	private final Anchor anchor = new Anchor();

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public byte getPlacement() {
		return placement;
	}

	public void setPlacement(byte placement) {
		this.placement = placement;
	}

	public Anchor getAnchor() {
		return anchor;
	}

	/**
	 * The point where edges attach to the port.
	 */
	public static class Anchor {
		private double offsetX;
		private double offsetY;

		public double getOffsetX() {
			return offsetX;
		}

		public double getOffsetY() {
			return offsetY;
		}

		public void setOffset(double x, double y) {
			this.offsetX = x;
			this.offsetY = y;
		}
	}
}
