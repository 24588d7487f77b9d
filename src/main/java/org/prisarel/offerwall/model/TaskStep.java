/*
 * One row of the task detail list: a name and description to show, plus two flags that buildSteps
 * sets to mark the step the user is on and the steps before it.
 */
package org.prisarel.offerwall.model;

public class TaskStep {

    private String name;

    private String description;

    private String action;

    /**
     * Both flags start false, so a step that buildSteps never touches shows as neither current nor
     * done.
     */
    private boolean currentStep = false;

    private boolean complete = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCurrentStep(boolean currentStep) {
        this.currentStep = currentStep;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isCurrentStep() {
        return currentStep;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Debug text with every field, action included.
     */
    @Override
    public String toString() {
        return "Step{" +
                "name='" + name + '\'' +
                ", desc='" + description + '\'' +
                ", action='" + action + '\'' +
                ", currentStep=" + currentStep +
                ", complete=" + complete +
                '}';
    }
}
