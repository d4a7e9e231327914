package com.velrazo.croberts.mantis.session;

/**
 * A width and height pair: the size of a target frame or image.
 */
public class FrameSize
{
    public float width;
    public float height;

    public FrameSize(float w, float h)
    { width = w; height = h; }
}
