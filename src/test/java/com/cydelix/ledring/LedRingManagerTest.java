package com.cydelix.ledring;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LedRingManagerTest {
  static List<String> ring() {
    return ShadowLog.getLogsForTag("jnielc").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  @Test
  public void setColorClampsOntoTheRingAndShutdownTurnsItOff() {
    LedRingManager manager = new LedRingManager();
    manager.setColorAsync(20, -5, 3);
    manager.shutdownHardwareSync(3000);
    assertEquals(List.of("ring [0, 0, 0]", "ring [15, 0, 3]", "ring off [0, 0, 0]", "ring [0, 0, 0]"), ring());
  }
}
