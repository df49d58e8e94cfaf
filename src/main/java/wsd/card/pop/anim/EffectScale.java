package wsd.card.pop.anim;

/**
 * Start and end factors from start-scale and end-scale.
 */
public class EffectScale extends LiveEffect {
    //<1表示现实的长宽会比初始化定义的小
    //>1表示现实的长宽会比初始化定义的大
    //0表示永远停留在开始所设定的高宽
    public float scaleStart = 1f;
    //<1表示现实的长宽在退出时会比初始化定义的小
    //>1表示现实的长宽在退出时会比初始化定义的大
    //0表示永远停留在退出时所设定的高宽
    public float scaleEnd = 1f;

}
