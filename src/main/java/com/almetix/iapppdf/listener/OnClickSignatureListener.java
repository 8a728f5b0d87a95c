package com.almetix.iapppdf.listener;

import com.sydanor.pdf.core.SPAnnotation;
import com.almetix.ireader.core.KgOfdSignature;

/**
 * Reports which signature was tapped, with separate callbacks for PDF annotations and OFD
 * signatures.
 */
public interface OnClickSignatureListener {


    /**
     * 获取点击的 PDF 签名
     * @param spAnnotation 点击的签名 Annotation
     */
    void onClickSignature(SPAnnotation spAnnotation);

    /**
     * 获取点击的 OFD 签名
     * @param kgSignature 点击的签名 KgOfdSignature
     */
     void onClickOFDSignature(KgOfdSignature kgSignature);

}
