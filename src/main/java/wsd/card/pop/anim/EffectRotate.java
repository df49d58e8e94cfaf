/*
 * A rotation effect holding start and end angles, both defaulting to zero.
 */
package wsd.card.pop.anim;

public class EffectRotate extends LiveEffect {
    public float angleStart = 0f;
    public float angeEnd = 0f;
}
