/*
 * Mutable two-dimensional float vector with angle, length, cross product, rotation and a
 * segment-line intersection helper. scale, rotate and perpendicular change this vector in place,
 * and the last two also return it. times and normalize return new vectors and leave this one
 * unchanged. Constructors build a vector from components, from a copy, or as end minus start of
 * two points.
 */
package com.sylelor.sketchbox.sketch;

import android.graphics.PointF;

import app.drawing.BrushPoint;
import app.drawing.TouchPoint;

public class Vector2
{

    public float vectorX;
    public float vectorY;

    public Vector2(float x, float y)
    {
        vectorX = x;
        vectorY = y;
    }

    @Override
    public String toString()
    {
        return "Vector{x=" + vectorX + ", y=" + vectorY + "}";
    }

    public float angle()
    {
        // Example: (0, -1) gives -90, which the step below turns into 270.
        float angle = (float)Math.toDegrees(Math.atan2(vectorY, vectorX));

        if (angle < 0)
        {
            angle += 360;
        }

        return angle;
    }


    public void scale(float scale)
    {
        vectorX *= scale;
        vectorY *= scale;
    }

    /**
     * z part of the 3D cross product. (1, 0) crossed with (0, 1) is 1, and swapping the order
     * flips the sign.
     */
    public float cross(Vector2 v)
    {
        return vectorX * v.vectorY - vectorY * v.vectorX;
    }

    public double length()
    {
        // A NaN length, as produced by NaN components, is reported as 0.
        return !Float.isNaN((float) Math.sqrt(Math.pow(vectorX, 2) + Math.pow(vectorY, 2))) ? Math.sqrt(Math.pow(vectorX, 2) + Math.pow(vectorY, 2)) : 0;
    }

    // returns the intersection point if it lies within the box spanned by lineStart and lineEnd, else null
    public static PointF intersect(final PointF lineStart, final PointF lineEnd, final PointF lineStartD, final PointF lineEndD)
    {
        // Solves for t where lineStart + t * a1 lies on the second line, with a1 the unit
        // direction of the first segment: t = cross(b1, u) / cross(b1, a1). Example: segment
        // (0,0)-(4,0) and the line through (2,-1) and (2,1) give u = (2,-1), b1 = (0,-1), a1 =
        // (1,0) and t = 2 / 1, so the point is (2,0). Only the first segment is bounded; the
        // second is treated as an infinite line.
        Vector2 u = new Vector2(lineStart, lineStartD);
        Vector2 b1 = new Vector2(lineEndD, lineStartD);
        b1 = b1.normalize();
        Vector2 a1 = new Vector2(lineStart, lineEnd);
        a1 = a1.normalize();
        a1 = a1.times(b1.cross(u) / b1.cross(a1));
        Float x = (float) lineStart.x + a1.vectorX;
        Float y = (float) lineStart.y + a1.vectorY;
        // The box is spanned by the two points whichever of them is the smaller corner.
        if (x < Math.min(lineStart.x, lineEnd.x) || y < Math.min(lineStart.y, lineEnd.y)
                || x > Math.max(lineStart.x, lineEnd.x) || y > Math.max(lineStart.y, lineEnd.y))
        {
            return null;
        }
        else
        {
            return new PointF(x, y);
        }
    }

    public Vector2 normalize()
    {
        // A zero vector has length 0, so both components become NaN (0 / 0).
        return new Vector2((float)(this.vectorX / this.length()), (float)(this.vectorY / this.length()));
    }

    public Vector2 rotate(double angleInDegrees)
    {
        // Rotation matrix. In screen axes, where y grows downward, positive angles turn clockwise;
        // for example (1,0) turned by 90 becomes about (0,1).
        float ca = (float) Math.cos(Math.toRadians(angleInDegrees));
        float sa = (float) Math.sin(Math.toRadians(angleInDegrees));
        float tempX = vectorX;
        float tempY = vectorY;
        this.vectorX = tempX * ca - tempY * sa;
        this.vectorY = tempX * sa + tempY * ca;
        return this;
    }

    public Vector2 perpendicular(int direction)
    {
        float tempX = vectorX;
        // A direction of zero or more gives (-y, x), the same quarter turn as rotate(90). Any
        // other direction gives (y, -x). Example: (1, 0) becomes (0, 1) or (0, -1).
        if (direction >= 0)
        {
            this.vectorX = -vectorY;
            this.vectorY = tempX;
        }
        else
        {
            this.vectorX = vectorY;
            this.vectorY = -tempX;
        }
        return this;
    }

    public Vector2 times(float scale)
    {
        float a = vectorX * scale;
        float b = vectorY * scale;
        return new Vector2(a, b);
    }


    public Vector2(Vector2 v)
    {
        this.vectorX = v.vectorX;
        this.vectorY = v.vectorY;
    }

    public Vector2(PointF start, PointF end)
    {
        this.vectorX = end.x - start.x;
        this.vectorY = end.y - start.y;
    }

    public Vector2(PointF start, BrushPoint end)
    {
        this.vectorX = end.posX - start.x;
        this.vectorY = end.posY - start.y;
    }

    public Vector2(TouchPoint start, TouchPoint end)
    {
        this.vectorX = end.x - start.x;
        this.vectorY = end.y - start.y;
    }
}
