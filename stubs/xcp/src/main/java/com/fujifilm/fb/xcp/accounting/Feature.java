/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting;

public enum Feature {
  COPY_FULL_COLOR, COPY_LIMITED_COLOR, COPY_MONOCHROME, SCAN_FULL_COLOR, SCAN_MONOCHROME,
  FAX_MONOCHROME, IFAX_MONOCHROME, PRINT_FULL_COLOR, PRINT_LIMITED_COLOR, PRINT_MONOCHROME
}
