/* Stand-in for JSR-184 (M3G), which no registry serves: holds the values the game sets and draws nothing. */
package javax.microedition.m3g;

public class Graphics3D
{
    private static final Graphics3D instance = new Graphics3D();

    private Object target;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    public static Graphics3D getInstance()
    {
        return instance;
    }

    public void bindTarget(Object target)
    {
        if (this.target != null)
            throw new IllegalStateException("target already bound");
        this.target = target;
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void setCamera(Camera camera, Transform transform)
    {
        this.camera = camera;
        cameraTransform.set(transform);
    }

    /**
     * Draws nothing, unlike M3G: it checks only for a bound target and ignores all four arguments.
     */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
    {
        if (target == null)
            throw new IllegalStateException("no target bound");
    }
}
