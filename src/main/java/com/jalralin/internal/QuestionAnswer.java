/*
 * The fields are public, so Gson writes each answer into the saved result's QuestionAnswerList.
 */
package com.jalralin.internal;

/**
 * One answer to the questionnaire, numbered from 1 in the order given.
 */
public class QuestionAnswer {
    public int Number;
    public String Answer;

    public QuestionAnswer(int number, String answer) {
        Number = number;
        Answer = answer;
    }
}
