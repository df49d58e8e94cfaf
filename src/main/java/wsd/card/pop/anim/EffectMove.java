package wsd.card.pop.anim;

/**
 * Start and end offsets, read from the start-x, end-x, start-y and end-y attributes.
 */
public class EffectMove extends LiveEffect {
    public float startX = 0f;
    public float endX = 0f;
    public float startY = 0f;
    public float endY = 0f;

    /**
     * 用x计算y
     * @param x x值
     * @return y值
     */
    public float computerY(float x) {
        // Ignores the fields; y is always twice x.
        return 2f*x;
    }
}
