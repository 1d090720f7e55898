/*
 * Copies a rectangle's origin and size, given directly or taken from a sprite's current position
 * and size.
 */
package com.drarelin.ngage;

public final class Bounds {
	
	public int x, y;
	public int width, height;
	
	public Bounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public Bounds(AnimatedSprite asprite) {
		x = asprite.position.x;
		y = asprite.position.y;
		width = asprite.size.x;
		height = asprite.size.y;
	}
}
