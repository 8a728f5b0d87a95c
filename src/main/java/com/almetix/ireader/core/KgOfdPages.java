/*
 * Caches KgOfdPage objects for one document, keyed by one-based page number, and creates each page
 * on first request without loading it natively.
 */
package com.almetix.ireader.core;

import android.util.SparseArray;

public class KgOfdPages {

      private static final String LOG_TAG = "KgOfdPages";

      private long mNativeDoc;

      private long mPageCount = 0;

      private SparseArray<KgOfdPage> mPages = new SparseArray<KgOfdPage>();

      public KgOfdPages(long docHandle, int pageCount) {
          super();
          mNativeDoc = docHandle;
          mPageCount = pageCount;
      }

      /**
       * Frees each page's native handles before the map is cleared.
       */
      public void destroy() {
          for (int i = 0; i < mPages.size(); i++) {
              KgOfdPage page = mPages.valueAt(i);
              if (page != null) {
                  page.free();
              }
          }
          mPages.clear();
      }

      public KgOfdPage getPage(int pageIndex) {

          // Valid zero-based indices run from 0 to count minus 1; index 0 becomes key and page
          // number 1.
          if (pageIndex + 1 < 1 || pageIndex + 1 > getCount()) {
              return null;
          }

          KgOfdPage kPage = mPages.get(pageIndex + 1);
          if (kPage != null) {
              return kPage;
          }

          kPage = new KgOfdPage(mNativeDoc, pageIndex + 1);
          mPages.put(pageIndex + 1, kPage);

          return kPage;
      }

      public long getCount() {
          return mPageCount;
      }

}
