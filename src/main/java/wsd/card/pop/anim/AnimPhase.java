/*
 * Holds one named segment of an animation: the assets path of its GIF, its display size, position
 * and duration, optional motion effects, and the name of the phase that follows. The defaults
 * stand in for any attribute the loader does not set. getGifContent reads the whole GIF asset into
 * a byte array for decoding.
 */
package wsd.card.pop.anim;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 单个动画中的细分段
 *
 */
public class AnimPhase {
	public String name = "start";//本段动画的名字，用作索引
	public String resID = "";//动画的资源ID，资源位于assets文件夹中
	public float width = 0.10f;//显示的宽度
	public float height = 0.10f;//显示的高度
	public long dur = 5000;//动画播放时长
	//位置
	public float posX = 0.5f;
	public float posY = 0.5f;
	//效果
	/**
	 * 平移
	 */
	public EffectMove effectMove;
	/**
	 * 缩放
	 */
	public EffectScale effectScale;
	/**
	 * 旋转
	 */
	public EffectRotate effectRotate;
	/**
	 * 渐变
	 */
	public EffectFade effectFade;

	public String nextPhaseName = null;//下一段动画的名字，若无则null

	/**
	 * 取得动画内容
	 * @return gif数据，失败为null
	 */
	public byte[] getGifContent(Context tContext) {
		byte[] codedata = null;
		try {
			InputStream inputstream = tContext.getResources().getAssets().open(resID);
			// fileConnect closes the stream. A failed open or read leaves the result null.
			codedata = fileConnect(inputstream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return codedata;
	}

	/**
	 * 填充动画内容
	 */
	private byte[] fileConnect(InputStream inputstream) {
		byte[] buffer = null;
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		int ch;
		try {
			while ((ch = inputstream.read()) != -1) {
				outstream.write(ch);
			}
			buffer = outstream.toByteArray();
			outstream.close();
			inputstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Copies only the name, resource, size, duration and position. The effect objects and
	 * nextPhaseName keep their defaults in the copy.
	 */
	public AnimPhase copy() {
		AnimPhase ap = new AnimPhase();
		ap.name=name;
		ap.resID=resID;
		ap.width=width;
		ap.height=height;
		ap.dur=dur;
		ap.posX=posX;
		ap.posY=posY;

		return ap;
	}
}
