/*
 * Shows a task's steps as recycled rows in list order, each with a name, a description and a state
 * icon. Only the current step's arrow is visible, and tapping it asks the owning
 * TaskDetailFragment to perform its action. The adapter keeps the list it is given, so later
 * changes to that list reach the rows only after the adapter is notified.
 */
package org.prisarel.offerwall.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.prisarel.offerwall.R;
import org.prisarel.offerwall.model.TaskStep;
import org.prisarel.offerwall.ui.TaskDetailFragment;

/**
 * Rows of a task's steps; the current step's arrow performs it.
 */
public class DetailOrderAdapter extends RecyclerView.Adapter<DetailOrderAdapter.ViewHolder> {

    private final List<TaskStep> steps;

    private final TaskDetailFragment fragment;

    public DetailOrderAdapter(List<TaskStep> steps, TaskDetailFragment fragment) {
        this.steps = steps;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_step_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TaskStep step = steps.get(position);
        holder.nameView.setText(step.getName());
        holder.descriptionView.setText(step.getDescription());
        // Completion is checked first, so a step flagged as both complete and current shows the
        // done icon.
        if (step.isComplete()) {
            holder.state.setImageResource(R.drawable.aa_step_done);
        } else if (step.isCurrentStep()) {
            holder.state.setImageResource(R.drawable.aa_step_current);
        } else {
            holder.state.setImageResource(R.drawable.aa_step_todo);
        }
        // INVISIBLE rather than GONE keeps the arrow's space in every row.
        holder.arrow.setVisibility(step.isCurrentStep() ? View.VISIBLE : View.INVISIBLE);
        // The click does not depend on the row's step. Because hidden views receive no taps, only
        // the current step's arrow can trigger it.
        holder.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.performAction();
            }
        });
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    /**
     * Looks up the four child views once per inflated row, so binding does no searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView state;

        final TextView nameView;

        final TextView descriptionView;

        final View arrow;

        ViewHolder(View view) {
            super(view);
            state = (ImageView) view.findViewById(R.id.state);
            nameView = (TextView) view.findViewById(R.id.name);
            descriptionView = (TextView) view.findViewById(R.id.description);
            arrow = view.findViewById(R.id.arrow);
        }
    }
}
