/*
 * Converts a pixel rectangle in a texture to UV fractions, e.g. x=64, width=32 in a 256-wide
 * texture gives u1=0.25 and u2=0.375.
 */
package com.evmenix.DCRPlayer;

/** Class describing a region of a texture **/
class TextureRegion {
	public float u1;
	public float v1;
	public float u2;
	public float v2;

	TextureRegion(float textureWidth, float textureHeight, float x, float y, float width, float height){
		u1 = x / textureWidth;
		v1 = y / textureHeight;
		u2 = u1 + (width / textureWidth);
		v2 = v1 + (height / textureHeight);
	}
}
