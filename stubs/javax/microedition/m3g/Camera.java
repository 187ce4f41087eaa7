/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

public class Camera
{
    private final float[] perspective = new float[4];

    /**
     * This stub accepts any values; M3G throws IllegalArgumentException for any argument zero or
     * negative, or fovy of 180 or more.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }
}
