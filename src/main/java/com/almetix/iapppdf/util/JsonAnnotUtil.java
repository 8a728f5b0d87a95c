/*
 * Converts annotation lists to and from a JSON array string so they can be stored or exchanged.
 * Export writes one object per annotation with common position and author fields plus
 * style-specific fields; stamp image files and sound samples are embedded as hex text. Import
 * reverses this, decoding stamp hex back into a file under AlmetixConstant.FILEDIR_PATH (or a
 * generated temporary name there) and pointing the annotation's content at that file. The private
 * helpers handle hex encoding, whole-file reads and writes, and the directory containment check
 * that import relies on.
 */
package com.almetix.iapppdf.util;

import android.text.format.DateFormat;
import android.util.Log;

import com.almetix.iapppdf.Annotation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAnnotUtil {
	private static final String TAG = "JsonAnnotUtil";

	/**
	 * Returns the digit's position in the uppercase table, 0 to 15; hexStringToBytes uppercases
	 * its input first so lowercase digits also map correctly.
	 */
	private byte hexCharToNibble(char hexChar) {
		return (byte) "0123456789ABCDEF".indexOf(hexChar);
	}

	/**
	 * Each byte is masked to 0–255 and written as two lowercase digits, zero-padded, e.g. byte -1
	 * gives "ff" and 10 gives "0a". A null or empty array yields null, not "".
	 */
	private String bytesToHexString(byte[] data) {
		StringBuilder sbf = new StringBuilder("");
		if (data != null && data.length > 0) {
			for (int i = 0; i < data.length; i++) {
				String hex = Integer.toHexString(0xFF & data[i]);
				if (hex.length() < 2) {
					sbf.append(0);
				}
				sbf.append(hex);
			}
			return sbf.toString();
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test, and the appended separator
	 * means only paths strictly below the base match: the base itself or a sibling such as
	 * "files2" does not. Any IOException counts as outside.
	 */
	private boolean isInsideDir(String path, String baseDir) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Overwrites the file; failures are only printed, so callers cannot tell whether the write
	 * happened.
	 */
	private void saveBytesToFile(String filePath, byte[] datas) {
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(datas);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole file in 4096-byte chunks until read returns -1; a null file or any
	 * IOException returns null.
	 */
	private byte[] readFileToBytes(File file) {
		if (file == null) {
			return null;
		}
		try {
			FileInputStream inputStream = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
			byte[] tmp = new byte[4096];
			int len = 0;
			while (true) {
				len = inputStream.read(tmp);
				if (len == -1) {
					break;
				}
				bos.write(tmp, 0, len);
			}
			inputStream.close();
			bos.close();
			return bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes two characters per byte, so an odd trailing character is dropped; e.g. "0aff"
	 * becomes "0AFF" and then {0x0A, (byte) 0xFF}. Null or empty input returns null.
	 */
	private byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (hexCharToNibble(hexChars[pos]) << 4 | hexCharToNibble(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * Objects are added in list order. A JSONException discards the whole batch and returns null.
	 */
	public String annotationToJson(List<Annotation> anns) {
		try {

			JSONArray jsonArray = new JSONArray();
			int size = anns.size();
			JSONObject jsonObject;
			for (int i = 0; i < size; i++) {

				Annotation ann = anns.get(i);
				jsonObject = new JSONObject();

				String authorId = ann.getAuthorId();
				String authorName = ann.getAuthorName();
				String pageNo = ann.getPageNo();
				String X = ann.getX();
				String Y = ann.getY();
				String width = ann.getWidth();
				String height = ann.getHeight();

				String createTime = ann.getCreateTime();
				String annoContent = ann.getAnnoContent();
				String unType = ann.getUnType();
				String annotId = ann.getAnnotId();
				String uniqueName = ann.getUniqueName();
				String annotInfo = ann.getAnnotInfo();
				String rotate = ann.getRotate();

				jsonObject.put("annotInfo", annotInfo);
				jsonObject.put("uniqueName", uniqueName);
				jsonObject.put("annotId", annotId);
				Log.d("tbz", "annotId = " + annotId);
				jsonObject.put("authorId", authorId);
				jsonObject.put("authorName", authorName);

				jsonObject.put("unType", unType);

				jsonObject.put("styleName", ann.getStyleName());

				// The stored zero-based page is written one-based, e.g. "0" becomes 1; a
				// non-numeric page throws NumberFormatException, which the JSONException handler
				// does not catch.
				jsonObject.put("pageNo", Integer.parseInt(pageNo) + 1);
				jsonObject.put("X", X);

				jsonObject.put("Y", Y);

				jsonObject.put("width", width);

				jsonObject.put("height", height);

				jsonObject.put("createTime", createTime);
				jsonObject.put("annotContent", annoContent);
				Log.i(TAG, "====annotContent:" + annoContent);

				// For stamps, content not starting with "q" is treated as a file path whose bytes
				// go into annotSignature as hex, along with the display size; other content gets
				// an empty signature, and null content gets neither.
				if (ann.getStyleName().equals("Stamp")) {
					jsonObject.put("styleId", "12");
					jsonObject.put("annotrotate", rotate);
					if (annoContent != null) {
						if (!annoContent.startsWith("q")) {
							jsonObject.put("showwidth", ann.getShowWidth());
							jsonObject.put("showheight", ann.getShowHeight());

							byte[] signInfo = readFileToBytes(new File(annoContent));

							jsonObject.put("annotSignature", bytesToHexString(signInfo));
						} else {
							jsonObject.put("annotSignature", "");
						}

					}
				} else if (ann.getStyleName().equals("Text")) {
					jsonObject.put("styleId", "0");
					jsonObject.put("annotSignature", "");

				} else if (ann.getStyleName().equals("FreeText")) {
					jsonObject.put("styleId", "2");
					jsonObject.put("annotSignature", "");
					jsonObject.put("fontSize", String.valueOf(ann.getAnnotFontSize()));
					jsonObject.put("fontColor", String.valueOf(ann.getAnnotFontColor()));
				} else if (ann.getStyleName().equals("Sound")) {
					jsonObject.put("styleId", "17");
					jsonObject.put("annotSignature", "");

					jsonObject.put("annotRate", String.valueOf(ann.getSoundRate()));
					jsonObject.put("annotChannels", String.valueOf(ann.getSoundChannels()));
					jsonObject.put("annotBitspersample", String.valueOf(ann.getSoundBitspersample()));

					// Sound samples are hex-encoded; an empty or null buffer is written as null.
					jsonObject.put("soundData", bytesToHexString(ann.getSoundData()));

				}

				jsonArray.put(jsonObject);
			}

			Log.d("Kevin", "array.toString() : " + jsonArray.toString());
			return jsonArray.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The catch sits outside the loop, so malformed input ends parsing and returns the annotations
	 * built before the error.
	 */
	public ArrayList<Annotation> getAnnotsFromJson(String jsonData) {
		Log.d("Kevin", " getAnnotsFromJson ");
		ArrayList<Annotation> annots = new ArrayList<Annotation>();
		try {
			JSONArray jsonArray = new JSONArray(jsonData);
			Log.d("Kevin", " jsonArray.length() : " + jsonArray.length());
			JSONObject jsonObject;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = (JSONObject) jsonArray.opt(i);
				Annotation ann = new Annotation();
				if (jsonObject.has("annotId")) {
					ann.setAnnotId(jsonObject.optString("annotId"));
				}

				// The page is copied as given, without subtracting the one that annotationToJson
				// adds.
				ann.setPageNo(jsonObject.optString("pageNo"));

				ann.setX(jsonObject.optString("X"));
				ann.setY(jsonObject.optString("Y"));
				ann.setWidth(jsonObject.optString("width"));
				ann.setHeight(jsonObject.optString("height"));
				ann.setCreateTime(jsonObject.optString("createTime"));

				ann.setAuthorName(jsonObject.optString("authorName"));
				ann.setAuthorId(jsonObject.optString("authorId"));
				ann.setUniqueName(jsonObject.optString("uniqueName"));

				if (jsonObject.has("annotInfo")) {
					ann.setAnnotInfo(jsonObject.optString("annotInfo"));

				}

				// Missing styleName or unType become "" so later comparisons on the annotation do
				// not see null.
				ann.setStyleName(jsonObject.has("styleName") ? jsonObject.optString("styleName") : "");
				ann.setUnType(jsonObject.has("unType") ? jsonObject.optString("unType") : "");

				// These three style names all take the stamp path that decodes annotSignature into
				// a file.
				if (jsonObject.optString("styleName").equals("Stamp") ||
						jsonObject.optString("styleName").equals("test") ||
						jsonObject.optString("styleName").equals("unknown")) {
					ann.setRotate(jsonObject.optString("annotrotate"));

					String annoContent = jsonObject.optString("annotContent");

					// optString returns "" for a missing key, so annoContent is non-null here and
					// an absent value takes the file-writing branch.
					if (!annoContent.startsWith("q")) {
						ann.setShowWidth(jsonObject.optString("showwidth"));
						ann.setShowHeight(jsonObject.optString("showheight"));

						String signatureHex = jsonObject.optString("annotSignature");
						byte[] signInfo = hexStringToBytes(signatureHex);

						// The supplied path is kept only when it resolves strictly inside
						// FILEDIR_PATH; otherwise a new name under its tempsignatures folder is
						// used.
						if (annoContent == null || annoContent.equals("")
								|| !isInsideDir(annoContent, AlmetixConstant.FILEDIR_PATH)) {
							// No target path inside the files folder given: build a temporary file name from the time plus random digits
							long timeMillis = System.currentTimeMillis();
							String annotImgtemp = AlmetixConstant.FILEDIR_PATH
									+ "/tempsignatures/";

							CharSequence format = DateFormat.format(
									"yyyyMMddkkmmss", timeMillis);
							String datetimeRandom = "";
							Random random = new Random();
							// Three random numbers from 0 to 99 are appended without padding, so
							// the suffix is 3 to 6 digits, e.g. 7, 42, 0 gives "7420".
							for (int j = 0; j < 3; j++) {
								datetimeRandom = datetimeRandom
										+ String.valueOf(random.nextInt(100));
							}
							format = format.toString() + datetimeRandom;
							annotImgtemp = annotImgtemp + format;
							annoContent = annotImgtemp;
						}

						// The parent folder and an empty file are created before saveBytesToFile
						// writes the decoded signature into it.
						File file = new File(annoContent);
						File dir = new File(file.getParent());
						if (!dir.exists()) {
							dir.mkdirs();
						}
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						ann.setAnnoContent(annoContent);

						saveBytesToFile(annoContent, signInfo);
					} else {
						ann.setAnnoContent(annoContent);
					}

				}

				if (jsonObject.optString("styleName").equals("Text")) {
					ann.setAnnoContent(jsonObject.optString("annotContent"));

				}

				if (jsonObject.optString("styleName").equals("FreeText")) {
					ann.setAnnoContent(jsonObject.optString("annotContent"));
					// optInt returns 0 for a missing field and also parses the numeric strings
					// annotationToJson writes for these values.
					ann.setAnnotFontSize(jsonObject.optInt("fontSize"));
					ann.setAnnotFontColor(jsonObject.optInt("fontColor"));
				}

				if (jsonObject.optString("styleName").equals("Sound")) {
					// Integer.valueOf throws NumberFormatException on a missing or non-numeric
					// value, which escapes the JSONException handler.
					ann.setSoundRate(Integer.valueOf(jsonObject.optString("annotRate"))); // 音频数据的采样率
					ann.setSoundChannels(Integer.valueOf(jsonObject.optString("annotChannels")));// 音频数据的通道数
					ann.setSoundBitspersample(Integer.valueOf(jsonObject.optString("annotBitspersample"))); // 比特
					ann.setSoundData(hexStringToBytes(jsonObject.optString("soundData")));
				}

				annots.add(ann);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return annots;
	}

}
