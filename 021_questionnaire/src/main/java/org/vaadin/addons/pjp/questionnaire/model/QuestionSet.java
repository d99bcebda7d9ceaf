package org.vaadin.addons.pjp.questionnaire.model;

/**
 * A set of questions, referred to by a UserAnswerSet through its uuid.
 */
public record QuestionSet(
  String uuid
) {

}
