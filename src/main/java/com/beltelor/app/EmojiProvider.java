/*
 * Maps single UTF-16 chars to emoji drawable resource ids, and builds labels that mix text and
 * emoji images. A char is cast to short and binary-searched in a sorted table. The byte at the
 * same position in a parallel table, read as unsigned, is an offset added to a base resource id.
 * insertEmojiLabel splits a string at emoji chars into TextViews and ImageViews, in order, inside
 * the given parent.
 */
package com.beltelor.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltelor.util.StringUtils;

import java.util.Arrays;

public class EmojiProvider {

	/**
	 * Must stay sorted ascending for Arrays.binarySearch, and each entry pairs with the arrayIndex
	 * byte at the same position. Chars above 0x7FFF appear here as negative shorts.
	 */
	static final short[] arrayUnicode = new short[] { -8191, -8190, -8189,
			-8187, -8186, -8185, -8184, -8183, -8181, -8180, -8179, -8178,
			-8177, -8176, -8175, -8174, -8173, -8172, -8171, -8170, -8169,
			-8168, -8167, -8166, -8165, -8164, -8163, -8162, -8161, -8160,
			-8159, -8158, -8157, -8156, -8155, -8154, -8153, -8152, -8151,
			-8150, -8149, -8148, -8147, -8146, -8145, -8143, -8142, -8141,
			-8139, -8138, -8137, -8136, -8135, -8134, -8133, -8132, -8131,
			-8130, -8129, -8125, -8124, -8123, -8122, -8121, -8120, -8119,
			-8118, -8117, -8116, -8113, -8112, -8111, -8110, -8109, -8108,
			-8107, -8106, -8105, -8104, -8103, -7935, -7934, -7933, -7931,
			-7930, -7929, -7928, -7925, -7923, -7922, -7921, -7920, -7919,
			-7918, -7917, -7916, -7915, -7913, -7912, -7911, -7905, -7904,
			-7902, -7901, -7899, -7898, -7897, -7896, -7894, -7893, -7892,
			-7889, -7886, -7885, -7884, -7883, -7880, -7879, -7876, -7875,
			-7874, -7871, -7870, -7868, -7864, -7862, -7859, -7858, -7857,
			-7855, -7853, -7852, -7851, -7850, -7849, -7848, -7847, -7846,
			-7679, -7678, -7676, -7675, -7674, -7673, -7672, -7670, -7668,
			-7667, -7666, -7665, -7664, -7663, -7662, -7659, -7658, -7656,
			-7655, -7654, -7653, -7652, -7651, -7650, -7649, -7648, -7647,
			-7645, -7644, -7643, -7642, -7639, -7638, -7637, -7635, -7630,
			-7627, -7626, -7625, -7624, -7623, -7621, -7619, -7616, -7609,
			-7602, -7601, -7598, -7597, -7422, -7421, -7420, -7417, -7416,
			-7415, -7414, -7413, -7412, -7410, -7407, -7405, -7404, -7403,
			-7402, -7401, -7400, -7398, -7397, -7396, -7394, -7393, -7390,
			-7389, -7388, -7387, -7386, -7384, -7382, -7381, -7380, -7379,
			-7378, -7377, -7376, -7375, -7374, -7372, -7371, -7370, -7369,
			-7368, -7367, -7363, -7362, -7360, -7358, -7357, -7356, -7355,
			-7354, -7351, -7349, -7347, -7167, -7166, -7165, -7164, -7163,
			-7162, -7160, -7159, -7158, -7157, -7155, -7152, -7151, -7149,
			-7148, -7147, -7145, -7141, -7140, -7138, -7134, -7129, -7126,
			-7125, -7124, -7122, -7121, -7118, -7116, -7115, -7108, -7106,
			-7104, -7101, -7094, -6911, -6910, -6909, -6906, -6889, -6884,
			-6881, -6880, -6879, -6878, -6877, -6875, -6873, -6870, -6869,
			-6868, -6866, -6864, -6859, -6858, -6857 };
	/**
	 * Java bytes are signed, so unicharToIndex masks each entry with 0xFF to get an offset in the
	 * range 0 to 255.
	 */
	static final byte[] arrayIndex = new byte[] { 12, 13, -108, 13, -78, 54,
			67, 73, 106, -70, -104, -53, 86, 85, 86, 87, 25, 22, 21, 21, -29,
			24, -11, -8, 33, 35, 36, 34, -87, -98, -99, 79, -119, -81, -81,
			-81, -81, -81, -81, -81, -81, -81, -81, -81, -81, -66, -25, 102,
			-65, 37, 63, 38, 30, 45, -28, 56, 57, -111, 115, 49, 51, 50, -18,
			52, 3, 1, 0, 2, 97, 100, 100, 99, 99, 99, -11, -12, -117, -117,
			-115, -116, 105, 105, 105, -52, -54, -5, -57, -7, 36, -66, -106,
			-27, -118, 71, 25, 118, -41, -85, -21, -21, -86, 53, 63, -110, 64,
			78, 78, 76, 76, 11, 4, -71, 27, -126, -8, 35, 48, 48, -100, 4, 54,
			-73, -73, -30, 69, -35, 62, 47, 46, 48, 39, 42, 40, 44, 43, 43, 34,
			33, -41, 35, -121, -105, -96, -123, 66, 93, 79, 81, 80, 82, 122,
			121, 119, -33, -33, -40, 98, 98, 98, 124, 125, 126, 127, -128,
			-127, -125, -124, -123, -33, 114, -33, -35, -33, -112, -82, 58, 89,
			88, 103, -82, -82, -91, 58, -43, -43, -37, 13, -78, -25, -25, -22,
			82, 48, 60, -17, 52, 65, -103, 55, 70, -40, 78, -73, 70, 54, 54,
			-76, 13, 13, 20, 68, -90, -73, -111, -121, 79, 79, 79, 79, -107,
			-107, -93, -95, -123, -105, -107, -98, -99, -16, -15, -19, -16, -16,
			-19, 89, -19, -23, -23, -23, 72, -16, -46, -51, -60, -9, -51, 12,
			-46, -50, -59, -5, -57, -113, -47, -46, -117, -117, -48, 84, -108,
			87, 87, 87, 26, 24, 94, 33, 33, 32, 30, 31, 7, -29, -107, 5, 38,
			43, 61, 62, 37, -87, 13, -41, -11, -12, 19, -13, -14, 99, 99, 9,
			100, -13, -8, -123, 90, -42 };

	/**
	 * Needed to create the TextViews and ImageViews and to apply text appearances.
	 */
	private Context context;

	public EmojiProvider(Context context) {
		this.context = context;
	}

	/**
	 * Returns 0 when the char has no drawable. For example, an unknown char gives index -1, and an
	 * offset byte of -1 reads as 255; both fall outside 0 to 252 and return 0.
	 */
	public int getEmojiRes(char unichar) {
		int index = unicharToIndex(unichar);
		if (index < 0 || index > 252)
			return 0;
		else
			// emoji drawables are laid out consecutively from this resource id
			return index + 2130837685;
	}

	/**
	 * Clears the parent, then scans one position past the end. That extra step, where i equals
	 * len, flushes any trailing text. For example, with "ab", then an emoji E at index 2, then
	 * "c": at i=2 it adds TextView "ab" and then an ImageView for E, and at i=4 it adds TextView
	 * "c".
	 */
	public void insertEmojiLabel(ViewGroup parent, String fullLabel,
			int textAppearance) {
		int begin = 0;
		parent.removeAllViews();
		int len = fullLabel.length();
		for (int i = 0; i <= len; ++i) {
			// At the end of the string no char is read, and the i == len test below forces the
			// final flush whatever isEmoji says about 0.
			char unichar = 0;
			if (i < len) {
				unichar = fullLabel.charAt(i);
			}
			boolean emoji = StringUtils.isEmoji(unichar);
			if (emoji || i == len) {
				// Skips an empty text run, such as between two adjacent emojis or when the label
				// starts with an emoji.
				if (i > begin) {
					TextView textView = new TextView(context);
					textView.setTextAppearance(context, textAppearance);
					textView.setText(fullLabel.substring(begin, i));
					textView.setEllipsize(TextUtils.TruncateAt.END);
					textView.setSingleLine(true);

					parent.addView(textView);
					// Text ends just before an emoji, so the next run starts after the emoji char.
					begin = i + 1;
				}

				if (emoji) {
					int id = getEmojiRes(unichar);
					// An emoji with no mapped drawable adds nothing, and its char is still
					// skipped, so it vanishes from the label.
					if (id != 0) {
						ImageView emview = new ImageView(context);
						// Sized to its drawable's width and the parent's full height, so the image
						// lines up with the text views beside it.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						emview.setLayoutParams(layoutParams);
						emview.setImageResource(id);
						parent.addView(emview);
					}
					begin = i + 1;
				}
			}
		}
	}

	private int unicharToIndex(char unichar) {
		// The cast wraps chars above 0x7FFF to negative values, for example 0x8000 to -32768,
		// which matches how the table stores them.
		int i = Arrays.binarySearch(arrayUnicode, (short) unichar);
		// A miss from binarySearch is negative, so it becomes -1; a hit returns the unsigned
		// offset.
		return i >= 0 ? arrayIndex[i] & 0xFF : -1;
	}

}
