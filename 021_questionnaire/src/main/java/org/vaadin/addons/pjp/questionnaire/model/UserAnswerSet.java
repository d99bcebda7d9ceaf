/*
 * Record grouping a user's answers with their question set's uuid, a timestamp and a session id.
 */
package org.vaadin.addons.pjp.questionnaire.model;

import java.time.Instant;
import java.util.List;

public record UserAnswerSet(
  String uuid,
  String questionSetUuid,
  List<UserAnswer> userAnswers,
  Instant dateTime,
  String sessionId
) {

}
