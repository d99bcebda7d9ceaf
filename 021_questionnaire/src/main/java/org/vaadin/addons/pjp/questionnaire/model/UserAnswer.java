package org.vaadin.addons.pjp.questionnaire.model;

/**
 * A user's answer to one question.
 */
public record UserAnswer(
  String questionUuid,
  String answer
) {

}
