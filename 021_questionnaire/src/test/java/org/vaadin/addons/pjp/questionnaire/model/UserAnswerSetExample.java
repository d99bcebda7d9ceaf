package org.vaadin.addons.pjp.questionnaire.model;

import java.time.Instant;
import java.util.List;

/**
 * Example: answer sets built from equal parts are equal; another session makes them differ.
 */
public class UserAnswerSetExample {

  public static void main(String[] args) {
    QuestionSet questionSet = new QuestionSet("qs-1");
    Instant at = Instant.parse("2026-01-01T10:00:00Z");
    UserAnswerSet first = new UserAnswerSet("a-1", questionSet.uuid(),
        List.of(new UserAnswer("q-1", "yes")), at, "session-1");
    UserAnswerSet same = new UserAnswerSet("a-1", questionSet.uuid(),
        List.of(new UserAnswer("q-1", "yes")), at, "session-1");
    UserAnswerSet otherSession = new UserAnswerSet("a-1", questionSet.uuid(),
        List.of(new UserAnswer("q-1", "yes")), at, "session-2");

    System.out.println(first);
    System.out.println("equal to a copy: " + first.equals(same) + " (same hashCode: "
        + (first.hashCode() == same.hashCode()) + ")");
    System.out.println("equal with another sessionId: " + first.equals(otherSession));
  }
}
