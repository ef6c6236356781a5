package com.cydelix.ledring;

public final class R {
  private R() {}
}
