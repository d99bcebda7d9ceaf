package org.vaadin.addons.pjp.questionnaire.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.Test;

class UserAnswerSetTest {

  @Test
  void equalityComparesAllComponentsIncludingAnswers() {
    Instant at = Instant.parse("2026-01-01T10:00:00Z");
    UserAnswerSet set = new UserAnswerSet("a", "qs", List.of(new UserAnswer("q", "yes")), at, "s");

    assertEquals(set, new UserAnswerSet("a", "qs", List.of(new UserAnswer("q", "yes")), at, "s"));
    assertEquals(set.hashCode(),
        new UserAnswerSet("a", "qs", List.of(new UserAnswer("q", "yes")), at, "s").hashCode());
    assertNotEquals(set, new UserAnswerSet("a", "qs", List.of(new UserAnswer("q", "no")), at, "s"));
    assertNotEquals(set, new UserAnswerSet("a", "qs", List.of(new UserAnswer("q", "yes")), at, "t"));
  }
}
