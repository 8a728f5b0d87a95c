package com.sydanor.pdf.core;

/**
 * The native side takes the ordinal as the info key, so these constants must stay in this order.
 */
public enum SPDocumentInfoType {

    /**
     * Title of the document.
     */
    SP_DOCUMENT_INFO_TITLE,
    /**
     * Author of the document.
     */
    SP_DOCUMENT_INFO_AUTHOR,
    /**
     * Subject of the document.
     */
    SP_DOCUMENT_INFO_SUBJECT,
    /**
     * Keywords of the document.
     */
    SP_DOCUMENT_INFO_KEYWORDS,
    /**
     * Creator of the document.
     */
    SP_DOCUMENT_INFO_CREATOR,
    /**
     * Producer of the document.
     */
    SP_DOCUMENT_INFO_PRODUCER,
    /**
     * Date and time the document was created.
     */
    SP_DOCUMENT_INFO_CREATION_DATE,
    /**
     * Date and time the document was changed.
     */
    SP_DOCUMENT_INFO_MODIFICATION_DATE,
    /**
     * Trapping status of the document.
     */
    SP_DOCUMENT_INFO_TRAPPED
}
