package com.drarelin.ngage;

/**
 * Load states of an AnimatedSprite's bitmap.
 */
final class ItemState {
	static final int CREATED = 0;
	static final int PENDING = 1;
	static final int LOADED = 2;
	static final int RECYCLED = 3;
}
