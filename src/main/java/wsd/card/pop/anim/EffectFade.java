/*
 * A fade effect holding start and end alpha values, both defaulting to 1.
 */
package wsd.card.pop.anim;

public class EffectFade extends LiveEffect{
    // >1表示由透明开始显示
    // <1表示由完整显示开始渐变隐藏
    public float alphaStart = 1f;
    // >1表示渐变后由透明显示
    // <1表示渐变后由完整显示隐藏
    public float alphaEnd = 1f;
}
