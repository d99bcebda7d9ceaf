/*
 * Contract for a questionnaire component that takes a question set, checks validity, and returns
 * the user's answers for a given session.
 */
package org.vaadin.addons.pjp.questionnaire.component;

import org.vaadin.addons.pjp.questionnaire.model.QuestionSet;
import org.vaadin.addons.pjp.questionnaire.model.UserAnswerSet;

public interface Questionnaire {

  void setQuestionSet(QuestionSet questionSet);

  boolean isValid();

  UserAnswerSet getUserAnswerSet(String sessionId);
}
