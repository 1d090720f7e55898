/*
 * Plain holder of title, description, icon, link, layout sizes and text style.
 */
package com.drarelin.ngage;

public final class PromoInfo {
	String title;
	String description;
	String iconName;
	String linkUrl;
	int width, height;
	int marginLeft;
	int paddingX, paddingY;
	int textColor;
	int textSize;
}
