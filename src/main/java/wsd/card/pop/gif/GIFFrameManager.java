/*
 * Holds the decoded frames of one GIF and steps through them on a timer. CreateGifImage fills a
 * new manager from the encoded bytes. Callers then set the start time with
 * resetHeartBeatStartTime, call heartBeat with the current time, and draw whatever getImage
 * returns. recycle releases the frame bitmaps when they are no longer needed.
 */
package wsd.card.pop.gif;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * GIF帧管理
 *
 */
public class GIFFrameManager {
	/** 帧集合 */
	private Vector<Bitmap> frames;
	/** 准备要显示的帧 */
	private int index;
	/** gif切换的间隔时间 */
	private static final long TIME_DIV = 100;
	/** 上一次刷新的时间 */
	private long lastUpdateTime;
	/** 本GIF的动画名字 */
	private String animPhaseName;

	/** 构造函数 */
	public GIFFrameManager() {
		frames = new Vector<>(0);
		index = 0;
	}

	/**
	 * 添加帧
	 *
	 * @param addimage
	 */
	public void addImage(Bitmap addimage) {
		frames.addElement(addimage);
	}

	/**
	 * 设置动画的阶段名字
	 * @param phaseName
	 */
	public void setAnimPhaseName(String phaseName) {
		animPhaseName = phaseName;
	}

	/**
	 * 取得动画的阶段名字
	 * @return
	 */
	public String getAnimPhaseName() {
		return animPhaseName;
	}

	/**
	 * 返回集合中的元素个数
	 *
	 * @return int
	 */
	private int size() {
		return frames.size();
	}

	/**
	 * 取得显示的图片
	 *
	 * @return image
	 */
	public Bitmap getImage() {
		// Returns null when no frames were decoded or after recycle has cleared them.
		return size() == 0 ? null : frames.elementAt(index);
	}

	/**
	 * 切换到gif中的下一帧，末帧后回到第一帧
	 *
	 */
	private void nextFrame() {
		// With no frames, index stays 0. With three frames, index cycles 0, 1, 2, 0.
		if (index + 1 < size()) {
			index++;
		} else {
			index = 0;
		}
	}

	public void resetHeartBeatStartTime(long currTime) {
		lastUpdateTime = currTime;
	}

	/**
	 * 检查刷新时间 用于定时切换gif图中的各帧
	 *
	 * @param currTime
	 */
	public void heartBeat(long currTime) {
		// Advances at most one frame per call, however much time has passed. With lastUpdateTime
		// at 1000, a call at 1099 keeps the frame, while a call at 1100 or at 1500 advances once
		// and stores that time.
		if (currTime - lastUpdateTime >= TIME_DIV) {
			nextFrame();
			lastUpdateTime = currTime;
		}
	}

	/** 析构 */
	public void recycle() {
		if(size()<1) return;
		for (Bitmap bt : frames) {
			bt.recycle();
		}
		frames.clear();
	}

	/**
	 * 读取gif格式图片
	 *
	 * @param bytes
	 *            编码后的图片数据
	 * @return 图片对象
	 */
	public static GIFFrameManager CreateGifImage(byte[] bytes) {
		try {
			GIFFrameManager GF = new GIFFrameManager();

			/** 取得GIF的解码工具类对象 */
			GIFEncoder gifdecoder = new GIFEncoder(bytes);
			/** 依次读取图片 */
			while (gifdecoder.moreFrames()) {
				try {
					Bitmap image = gifdecoder.decodeImage();
					if (GF != null && image != null)
						GF.addImage(image);
				} catch (Exception e) {
					e.printStackTrace();
					// A decoding error ends the loop but keeps the frames already added, so the
					// result may hold fewer frames or none at all.
					break;
				}
				/** 跳到下一帧 */
				gifdecoder.nextFrame();
			}

			gifdecoder.clear();
			return GF;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned when an exception escapes the per-frame handler, for example from the
		// decoder's constructor.
		return null;
	}
}
