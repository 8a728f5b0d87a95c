/*
 * Callback that receives progress updates: the current file index, sizes and a progress value.
 */
package com.almetix.iapppdf.filetransfer;

public interface SPProgressListener {

	/** 更新进度条 */
	void updateProgress(final int currentFileIndex, final long modifyFileSize, final long countFileSize,
			final int sizeSchedule);

}
