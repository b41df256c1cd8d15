package io.raldavio.ksb.jobs;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.models.domain.event.Event;
import io.raldavio.ksb.repositories.EventRepository;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps the newest MAX_EVENT_COUNT events and deletes the older ones.
 */
@BambooComponent("eventCleanerJobRunner")
public class EventCleanerJobRunner implements JobRunner {
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(Constants.JOB_EVENT_CLEANER);

    private final EventRepository eventRepository;

    @Autowired
    public EventCleanerJobRunner(EventRepository eventRepository) {
        this.eventRepository = eventRepository;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        List<Event> events = eventRepository.getAll();
        // Oldest first, so the first surplus entries are the ones to delete.
        Collections.sort(events);

        int surplus = events.size() - Constants.MAX_EVENT_COUNT;
        for (int i = 0; i < surplus; i++) {
            eventRepository.delete(events.get(i).id);
        }

        return JobRunnerResponse.success();
    }
}
