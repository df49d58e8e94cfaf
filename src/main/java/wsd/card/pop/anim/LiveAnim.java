package wsd.card.pop.anim;

import java.util.HashMap;

/**
 * 动态播放的可设置动画，由GIF图、属性、动作等组成
 *
 */
public class LiveAnim {
	public String mID;//外部索引
	public String mDisplayName;//动画展示名称
	public String mResID;//描述文件的ID
	/**
	 * Phases keyed by AnimPhase.name; each phase's nextPhaseName points to another key here.
	 */
	public HashMap<String,AnimPhase> mPhaseList;//动画的分段列表
	/**
	 * Key of the first phase; null if the XML has no start attribute.
	 */
	public String mStartPhaseName;//第一段动画名字
}
