package wsd.card.pop.anim;

/**
 * 用于对gif图片的切换动作，
 * 比如淡入或者淡出
 *
 */
public class LiveEffect {
}
