package com.cydelix.uvc;

public final class R {
  private R() {}
}
