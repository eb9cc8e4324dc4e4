/*
 * Checks the review flow of visitService against rows the test writes itself. Before each test,
 * referenceData stores three rating criteria, two questions, two tags and one feature. The tests
 * then create visits through the inherited venue, person and visit helpers and call addReview.
 * They read the results back through the visit and restaurant repositories and the service's
 * look-up methods. The restaurant helper seeds a rating average and review count first, so each
 * test can trace the running-average arithmetic from known numbers.
 */
package com.ro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ro.lib.common.domain.venue.VenueType;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.content.entity.FeatureEntity;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.content.repo.RestaurantRepository;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.review.FeedbackVenueMappingEntity;
import com.ro.lib.visit.entity.review.QuestionEntity;
import com.ro.lib.visit.entity.review.RatingCriteriaEntity;
import com.ro.lib.visit.entity.review.ReviewEntity;
import com.ro.lib.visit.entity.review.TagEntity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ReviewTest extends Fixture {

    @Autowired private RestaurantRepository restRepo;
    /**
     * Feature stored by referenceData. Every simple review in this class recommends it.
     */
    private FeatureEntity terrace;

    /** Food (1), service (2) and decor (3), two questions, two tags and a feature. */
    @Before
    public void referenceData() {
        // Names are indexed by id - 1, so ids 1, 2 and 3 map to Food, Service and Decor.
        // getRatingCriteriaById(3) later expects "Decor".
        String[] names = {"Food", "Service", "Decor"};
        for (int id = 1; id <= 3; id++) {
            RatingCriteriaEntity criteria = new RatingCriteriaEntity();
            criteria.setRatingCriteriaId(id);
            criteria.setName(names[id - 1]);
            criteria.setVenueType(VenueType.REST);
            save(criteria);
        }
        // Questions and tags share ids 1 and 2. The detailed test answers question 1 and attaches
        // tags 1 and 2, which must exist.
        for (int id = 1; id <= 2; id++) {
            QuestionEntity question = new QuestionEntity();
            question.setQuestionId(id);
            question.setQuestion("Question " + id);
            question.setVenueType(VenueType.REST);
            save(question);
            TagEntity tag = new TagEntity();
            tag.setTagId(id);
            tag.setName("Tag " + id);
            tag.setVenueType(VenueType.REST);
            save(tag);
        }
        terrace = new FeatureEntity();
        terrace.setId(1);
        terrace.setName("Terrace");
        // Keeps the instance that save returns, and later calls to list(terrace) pass that
        // instance.
        terrace = save(terrace);
    }

    @Test
    public void firstReviewUpdatesTheRestaurantAverageAndCount() {
        OutletEntity outlet = venue();
        // Seeds an average of 3.5 over 4 earlier reviews, so the new review's share can be
        // computed.
        restaurant(outlet, 3.5, 4);
        long visitId = visit(outlet, person(40700000011L), at(19, 0).minusDays(3), VisitStatus.DEPARTED).getId();
        // The ratings 4, 3 and 5 average to 4. The restaurant then becomes (3.5 * 4 + 4) / 5 = 18
        // / 5 = 3.6, with a count of 5.
        visitService.addReview(visitId, 4, 3, 5, "Lovely", list(terrace));
        RestaurantEntity restaurant = restRepo.findOne(outlet.getId());
        assertEquals(3.6, restaurant.getRatingAverage(), 1e-9);
        assertEquals(5, restaurant.getReviewCount());
        ReviewEntity review = visitRepo.findOne(visitId).getVisitReview();
        assertEquals("Lovely", review.getReviewComment());
        // One rating per criterion (food, service, decor) and the single recommended feature.
        assertEquals(3, review.getRatingSet().size());
        assertEquals(1, review.getRecommendedFeatures().size());
    }

    @Test
    public void detailedReviewStoresAnswersRatingsAndTags() {
        OutletEntity outlet = venue();
        long visitId = visit(outlet, person(40700000012L), at(19, 0).minusDays(3), VisitStatus.DEPARTED).getId();
        Map<Integer, String> answers = new HashMap<>();
        // No question with id 0 is created. The test expects this answer to be dropped, leaving
        // only the answer to question 1.
        answers.put(0, "skipped");
        answers.put(1, "Yes");
        Map<Integer, Integer> ratings = new HashMap<>();
        ratings.put(1, 5);
        // A rating of 0 is expected to be dropped, so only food's 5 is stored.
        ratings.put(2, 0);
        // Tags 1 and 2, and true for the recommended flag that is checked below.
        visitService.addReview(visitId, answers, ratings, "Great", list(1, 2), true);
        ReviewEntity review = visitRepo.findOne(visitId).getVisitReview();
        assertEquals("Yes", review.getAnswerSet().get(0).getQuestionAnswer());
        assertEquals(1, review.getAnswerSet().size());
        assertEquals(Integer.valueOf(5), review.getRatingSet().get(0).getRatingValue());
        assertEquals(1, review.getRatingSet().size());
        assertEquals(2, review.getTagSet().size());
        assertTrue(review.getRecommended());
        // The review carries the venue id of the visit's outlet.
        assertEquals(outlet.getId(), review.getVenueId());
    }

    @Test
    public void secondReviewReplacesTheOldShareAndUnknownVisitsChangeNothing() {
        OutletEntity outlet = venue();
        restaurant(outlet, 3.5, 4);
        long visitId = visit(outlet, person(40700000013L), at(19, 0).minusDays(3), VisitStatus.DEPARTED).getId();
        // The first review averages 4, which gives 3.6 over 5 as in the first test.
        visitService.addReview(visitId, 4, 3, 5, "Good", list(terrace));
        // A second review of the same visit averages 5 and is expected to replace the old share of
        // 4, not add a new one: (3.6 * 5 - 4 + 5) / 5 = 19 / 5 = 3.8. The count stays at 5.
        visitService.addReview(visitId, 5, 5, 5, "Better", list(terrace));
        // No visit has id -1. The call is expected to return without an exception and to leave the
        // restaurant untouched.
        visitService.addReview(-1L, 1, 1, 1, "Nobody", list(terrace));
        RestaurantEntity restaurant = restRepo.findOne(outlet.getId());
        assertEquals(3.8, restaurant.getRatingAverage(), 1e-9);
        assertEquals(5, restaurant.getReviewCount());
        assertEquals("Better", visitRepo.findOne(visitId).getVisitReview().getReviewComment());
    }

    @Test
    public void lookUpsAnswerByVenueAndPerson() {
        OutletEntity outlet = venue();
        long venueId = outlet.getId();
        // A venue with no reviews yet averages 0.
        assertEquals(0f, visitService.getVenueRatingAverage(venueId), 0f);
        PersonEntity person = person(40700000014L);
        VisitEntity older = visit(outlet, person, at(19, 0).minusDays(10), VisitStatus.DEPARTED);
        // Both visits have departed and are unreviewed. The newer one, five days ago against ten,
        // is the latest pending.
        VisitEntity newer = visit(outlet, person, at(19, 0).minusDays(5), VisitStatus.DEPARTED);
        assertEquals(newer.getId(), visitService.getLatestPendingReviewVisit(person.getId()).getId());
        assertEquals(2, visitService.getPendingReviewCount(person.getId()));
        visitService.addReview(newer.getId(), 4, 2, 3, "Fine", list(terrace));
        // Once reviewed, the newer visit leaves the pending set, so the older visit becomes the
        // latest.
        assertEquals(older.getId(), visitService.getLatestPendingReviewVisit(person.getId()).getId());
        // A person with no visits gets null, not an exception.
        assertNull(visitService.getLatestPendingReviewVisit(person(40700000015L).getId()));

        assertEquals(newer.getId(), visitService.getReviewsByVenueId(venueId).get(0).getId());
        assertEquals(1, visitService.getReviewsByVenueId(venueId, 0, 5).size());
        assertEquals(newer.getId(), visitService.getReviewsByPersonId(person.getId(), 0, 5).get(0).getId());
        assertEquals("Fine", visitService.getUserReviews(person.getId(), 0, 5).get(0).getReviewComment());
        assertEquals("Fine", visitService.getUserRestaurantReviews(venueId, 0, 5, 1).get(0).getReviewComment());
        assertEquals(1, visitService.getReviewCount(venueId));
        assertEquals(1, visitService.getUserReviewCount(person.getId()));
        assertEquals(1, visitService.getUserRetaurentReviewCount(venueId));
        // The ratings 4, 2 and 3 average to 3. Both the venue average and the overall rate report
        // that single review.
        assertEquals(3f, visitService.getVenueRatingAverage(venueId), 1e-6);
        assertEquals(3.0, visitService.getOverallReviewRate(venueId), 1e-9);
        // The first row belongs to food. Its element 2 holds food's rating, 4 from the review
        // above.
        Object[] food = (Object[]) visitService.getOverallRatingsCategories(venueId).get(0);
        assertEquals(4.0, ((Number) food[2]).doubleValue(), 1e-9);
        assertEquals("Question 1", visitService.getQuestionById(1).getQuestion());
        assertEquals("Tag 2", visitService.getTagById(2).getName());
        assertEquals("Decor", visitService.getRatingCriteriaById(3).getName());
        // The checks use "at least" and so allow more rows than this class inserts.
        assertTrue(visitService.getQuestions(VenueType.REST).size() >= 2);
        assertTrue(visitService.getTags(VenueType.REST).size() >= 2);
        assertTrue(visitService.getRatingCriterias(VenueType.REST).size() >= 3);
        // The mapping is saved directly, so findByVenueId returns it by venue id alone.
        FeedbackVenueMappingEntity mapping = new FeedbackVenueMappingEntity();
        mapping.setVenueId(venueId);
        mapping.setFeedbackId(9L);
        save(mapping);
        assertEquals(Long.valueOf(9), visitService.findByVenueId(venueId).getFeedbackId());
    }

    /**
     * Requires a restaurant row with the outlet's id; findOne returning null would fail at
     * setRatingAverage. Overwrites that row's average and count.
     */
    private void restaurant(OutletEntity outlet, double average, long count) {
        RestaurantEntity restaurant = restRepo.findOne(outlet.getId());
        restaurant.setRatingAverage(average);
        restaurant.setReviewCount(count);
        save(restaurant);
    }
}
