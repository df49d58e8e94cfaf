package wsd.card.pop.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * GIF帧解码: despite its name it reads the frames of GIF data one after another, through the
 * gifdecoder library.
 */
public class GIFEncoder {
	private StandardGifDecoder mDecoder;
	private int mFrameCount;
	/** 当前帧 */
	private int mIndex;

	public GIFEncoder(byte[] data) {
		mDecoder = new StandardGifDecoder(new FrameBitmapProvider());
		int status = mDecoder.read(data);
		if (status == GifDecoder.STATUS_OPEN_ERROR || status == GifDecoder.STATUS_FORMAT_ERROR) {
			mFrameCount = 0;
		} else {
			mFrameCount = mDecoder.getFrameCount();
		}
		mIndex = 0;
		// The decoder starts before the first frame.
		mDecoder.advance();
	}

	/**
	 * Whether the current frame is still one of the GIF's frames.
	 */
	public boolean moreFrames() {
		return mIndex < mFrameCount;
	}

	/**
	 * The current frame as a new bitmap of its own.
	 */
	public Bitmap decodeImage() {
		return mDecoder.getNextFrame();
	}

	public void nextFrame() {
		mIndex++;
		mDecoder.advance();
	}

	public void clear() {
		mDecoder.clear();
	}

	/**
	 * Hands out new bitmaps and arrays and keeps none, so each decoded frame stays the caller's.
	 */
	private static class FrameBitmapProvider implements GifDecoder.BitmapProvider {
		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		@Override
		public void release(Bitmap bitmap) {
		}

		@Override
		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		@Override
		public void release(byte[] bytes) {
		}

		@Override
		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		@Override
		public void release(int[] array) {
		}
	}
}
