package com.velmetia.labels;

/**
 * The box of a node: its upper left corner and its size.
 */
public interface NodeBox {

	double getPosX();

	double getPosY();

	double getWidth();

	double getHeight();

	void setPosition(double x, double y);

	void setSize(double width, double height);

	default double getX() {
		return getPosX();
	}

	default double getY() {
		return getPosY();
	}

	default void setLocation(double x, double y) {
		setPosition(x, y);
	}

	/**
	 * Moves the box so that its center is at x, y; set the size first.
	 */
	default void setCenter(double x, double y) {
		setPosition(x - 0.5 * getWidth(), y - 0.5 * getHeight());
	}
}
