/*
 * Builds an index from animation IDs to XML files under the assets folder live_anim. It parses one
 * of those XML files into a LiveAnim whose phases are keyed by name. It also turns one phase's GIF
 * asset into a frame manager. initMap must run before findAnim, because the lookup reads the
 * static map that initMap fills. The XML stream becomes a LiveAnim through loadAnimInfo, and the
 * Context overload opens the asset first; loadAnimFrames then takes a single AnimPhase from that
 * result.
 */
package wsd.card.pop.anim;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import wsd.card.pop.gif.GIFFrameManager;
import wsd.common.base.uti.MyDebug;

/**
 * 用于读入全部的动画系统
 *
 */
public class AnimLoader {
	public final static String S_LOCAL_ANIM_DIR = "live_anim";
	/**
	 * Filled once by initMap. It stays null until an assets listing succeeds, so after an
	 * IOException or a null listing a later initMap call tries again.
	 */
	public static HashMap<String,String> s_AnimIDToRes=null;
	public static void initMap(Context cont) {
		if (s_AnimIDToRes == null) {
			try {
				//第一次调用时初始化
				String[] strFileNames = cont.getAssets().list(S_LOCAL_ANIM_DIR);
				if (strFileNames != null) {
					//创建索引
					s_AnimIDToRes = new HashMap<>();
					for(String fileName : strFileNames) {
						if (!fileName.endsWith(".xml")) continue;
						// Example: "intro.xml" gives the key "intro" and, with the "/" separator,
						// the value "live_anim/intro.xml". A file named just ".xml" yields an
						// empty ID and is skipped.
						String anmiID = fileName.substring(0, fileName.lastIndexOf(".xml"));
						if (!TextUtils.isEmpty(anmiID)) {
							s_AnimIDToRes.put(anmiID, String.format("%s%s%s", S_LOCAL_ANIM_DIR, File.separator, fileName));
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Precondition: initMap has built the map, otherwise s_AnimIDToRes is null. Returns null for
	 * an ID with no matching XML asset.
	 */
	public static String findAnim(String strID) {
		return s_AnimIDToRes.get(strID);
	}

	/**
	 * 读取动画定义
	 * @param inputStream xml流
	 * @return 成功则返回一个引用，失败为null
	 */
	public static LiveAnim loadAnimInfo(InputStream inputStream) {
		MyDebug.invoked();
		LiveAnim animRes;
		//定义如何解析XML数据
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream,"UTF-8");
			//需要创建对象时，采用如下创建方式
			int type = 0;
			// Holds the phase currently open between an anim start tag and its end tag; effect
			// tags attach to it.
			AnimPhase animTemp = null;
			animRes = null;
			type =parser.getEventType();
			//循环逐个读取元素
			String att = null;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						// Tag names compare without case. Each anim-list tag starts a fresh
						// LiveAnim, so if a stream holds several, only the last one is returned.
						if (tagName.equalsIgnoreCase("anim-list")) {
							//节点开始，创建新的一个实体bean
							animRes = new LiveAnim();
							animRes.mPhaseList = new HashMap<>();
							att = parser.getAttributeValue(null, "name");
							if (att!=null) animRes.mDisplayName = att;
							att = parser.getAttributeValue(null, "start");
							if (att!=null) animRes.mStartPhaseName = att;
							att = parser.getAttributeValue(null, "id");
							if (att!=null) animRes.mID = att;
						} else if (tagName.equalsIgnoreCase("anim")) {
							animTemp = new AnimPhase();
							att = parser.getAttributeValue(null, "name");
							if (att!=null) animTemp.name = att;
							att = parser.getAttributeValue(null, "res-id");
							if (att!=null) animTemp.resID = att;
							att = parser.getAttributeValue(null, "width");
							// Numeric attributes go through Float.valueOf or Long.valueOf. A
							// malformed value throws, and the outer catch turns that into a null
							// result.
							if (att!=null) animTemp.width = Float.valueOf(att);
							att = parser.getAttributeValue(null, "height");
							if (att!=null) animTemp.height = Float.valueOf(att);
							att = parser.getAttributeValue(null, "dur");
							if (att!=null) animTemp.dur = Long.valueOf(att);
							att = parser.getAttributeValue(null, "pos-x");
							if (att!=null) animTemp.posX = Float.valueOf(att);
							att = parser.getAttributeValue(null, "pos-y");
							if (att!=null) animTemp.posY = Float.valueOf(att);
							att = parser.getAttributeValue(null, "next-anim");
							if (att!=null) animTemp.nextPhaseName = att;

						} else if (tagName.equalsIgnoreCase("effect-move")) {
							EffectMove eff = new EffectMove();
							att = parser.getAttributeValue(null, "start-x");
							if (att!=null) eff.startX = Float.valueOf(att);
							att = parser.getAttributeValue(null, "end-x");
							if (att!=null) eff.endX = Float.valueOf(att);
							att = parser.getAttributeValue(null, "start-y");
							if (att!=null) eff.startY = Float.valueOf(att);
							att = parser.getAttributeValue(null, "end-y");
							if (att!=null) eff.endY = Float.valueOf(att);
							// An effect attaches only when it sits inside an anim; outside one it
							// is parsed and then dropped. A second effect of the same kind inside
							// one anim replaces the first.
							if (animTemp!=null) animTemp.effectMove = eff;
						} else if (tagName.equalsIgnoreCase("effect-rotate")) {
							EffectRotate eff = new EffectRotate();
							att = parser.getAttributeValue(null, "start-angle");
							if (att!=null) eff.angleStart = Float.valueOf(att);
							att = parser.getAttributeValue(null, "end-angle");
							if (att!=null) eff.angeEnd = Float.valueOf(att);
							if (animTemp!=null) animTemp.effectRotate = eff;
						} else if (tagName.equalsIgnoreCase("effect-scale")) {
							EffectScale eff = new EffectScale();
							att = parser.getAttributeValue(null, "start-scale");
							if (att!=null) eff.scaleStart = Float.valueOf(att);
							att = parser.getAttributeValue(null, "end-scale");
							if (att!=null) eff.scaleEnd = Float.valueOf(att);
							if (animTemp!=null) animTemp.effectScale = eff;
						} else if (tagName.equalsIgnoreCase("effect-fade")) {
							EffectFade eff = new EffectFade();
							att = parser.getAttributeValue(null, "start-alpha");
							if (att!=null) eff.alphaStart = Float.valueOf(att);
							att = parser.getAttributeValue(null, "end-alpha");
							if (att!=null) eff.alphaEnd = Float.valueOf(att);
							if (animTemp!=null) animTemp.effectFade = eff;
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equalsIgnoreCase("anim-list")) {
						} else if (parser.getName().equalsIgnoreCase("anim")) {
							if (animTemp!=null) {
								// Phases are keyed by name, so a later anim with the same name
								// replaces an earlier one, and an anim without a name attribute
								// keeps the default "start". This step needs an anim-list to have
								// opened already, since animRes is dereferenced here.
								animRes.mPhaseList.put(animTemp.name,animTemp);
								animTemp = null;
							}
						}
						break;
				}
				// 记得每次循环都要手动调用一次next()
				type = parser.next();
			}
			inputStream.close();
			return animRes;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during parsing, such as a bad number or a missing anim-list root, yields
			// null rather than a partial LiveAnim.
			animRes = null;
		}
		return animRes;
	}

	/**
	 * 读取动画定义
	 * @param ctx context
	 * @param resID assets中的xml文件路径
	 * @return 成功则返回一个引用，失败为null
	 */
	public static LiveAnim loadAnimInfo(Context ctx, String resID) {
		MyDebug.invoked();
		LiveAnim animRes = null;
		try {
			// resID is a path relative to the assets root, in the same form as the values stored
			// by initMap.
			InputStream inputstream = ctx.getResources().getAssets().open(resID);
			animRes=loadAnimInfo(inputstream);
			inputstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return animRes;
	}

	/**
	 * 读取动画顯示组件
	 * @param ctx context
	 * @param animInfo AnimPhase
	 * @return GIFFrameManager 成功则返回一个引用，失败为null
	 */
	public static GIFFrameManager loadAnimFrames(Context ctx,AnimPhase animInfo) {
		MyDebug.invoked();
		// getGifContent returns null when the asset cannot be read. The phase name is stamped on
		// the manager so the caller can tell which phase the frames belong to.
		GIFFrameManager fRes = GIFFrameManager.CreateGifImage(animInfo.getGifContent(ctx));
		if (fRes != null) {
			fRes.setAnimPhaseName(animInfo.name);
		}
		return  fRes;
	}
}
