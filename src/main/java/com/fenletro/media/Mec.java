/*
 * Decodes one H.264 frame with jcodec into YUV, converts it to RGB, copies the cropped pixels into
 * ARGB ints and compresses them into a JPEG.
 */
package com.fenletro.media;

import android.graphics.Bitmap;
import android.util.Base64;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Turns a key frame of H.264 video into a JPEG picture.
 */
public class Mec {
	/**
	 * Decodes the base64 H.264 frame (Annex B, with its SPS and PPS) and writes it as JPEG into
	 * out; what doesn't fit is cut off.
	 */
	public void h264ToJpg(String base64Frame, byte[] out) {
		ByteBuffer frame = ByteBuffer.wrap(Base64.decode(base64Frame, Base64.DEFAULT));
		H264Decoder decoder = new H264Decoder();
		// A duplicate is read for the size, so the frame's position stays at the start for
		// decodeFrame.
		Size size = decoder.getCodecMeta(frame.duplicate()).getSize();
		// The decoder fills whole 16-pixel macroblocks, so the buffer is rounded up: a height of
		// 1080 becomes 1088, which is cropped off again below.
		Picture buffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15,
				ColorSpace.YUV420J);
		Picture yuv = decoder.decodeFrame(frame, buffer.getData());
		Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);

		int width = yuv.getCroppedWidth();
		int height = yuv.getCroppedHeight();
		byte[] data = rgb.getPlaneData(0);
		int[] colors = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The row stride is the padded RGB width, 3 bytes per pixel. jcodec keeps samples
				// as signed bytes offset by 128, so adding 128 gives each channel its 0 to 255
				// value.
				int i = (y * rgb.getWidth() + x) * 3;
				colors[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8
						| (data[i + 2] + 128);
			}
		}
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		byte[] bytes = jpg.toByteArray();
		// Only as many bytes as fit are copied, and the rest of out is left as it was.
		System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, out.length));
	}
}
