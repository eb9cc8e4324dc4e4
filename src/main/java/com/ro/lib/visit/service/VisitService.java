/*
 * Manages restaurant visits (bookings) end to end: lookups, availability, reservations, status
 * changes, cancellations, reviews and statistics. For availability and reservations, each call
 * loads the venue's visits within three hours of the requested slot and the venue's rules. It then
 * gets a fresh booking engine for that outlet from getVisitManager and passes the query or request
 * to it. Status and detail changes load a visit, adjust it and save it with saveAndFlush. Reviews
 * are stored on the visit, and one overload also keeps a running rating average on the restaurant
 * record. The only shared state besides the injected repositories is the batch processor that
 * checkAvailability uses to query several venues in parallel.
 */
package com.ro.lib.visit.service;

import com.ro.lib.common.domain.venue.VenueType;
import com.ro.lib.common.entity.venue.VenueEntity;
import com.ro.lib.content.entity.FeatureEntity;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.content.repo.RestaurantRepository;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.outlet.repo.OutletRepository;
import com.ro.lib.util.IdUtils;
import com.ro.lib.util.ReservationIsAlreadyCanceledException;
import com.ro.lib.util.ReserveOutException;
import com.ro.lib.util.threading.BatchTaskProcessor;
import com.ro.lib.visit.booking.engine.BookingEngine;
import com.ro.lib.visit.booking.engine.BookingEngineFactory;
import com.ro.lib.visit.booking.engine.RespakBookingEngine;
import com.ro.lib.visit.booking.engine.VisitCode;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.domain.ReservationQueryResult;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.check.VisitCheckEntity;
import com.ro.lib.visit.entity.concierge.CompanyEntity;
import com.ro.lib.visit.entity.review.AnswerEntity;
import com.ro.lib.visit.entity.review.FeedbackVenueMappingEntity;
import com.ro.lib.visit.entity.review.QuestionEntity;
import com.ro.lib.visit.entity.review.RatingCriteriaEntity;
import com.ro.lib.visit.entity.review.RatingEntity;
import com.ro.lib.visit.entity.review.ReviewEntity;
import com.ro.lib.visit.entity.review.TagEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;
import com.ro.lib.visit.repo.ConciergeCompanyRepository;
import com.ro.lib.visit.repo.FeedbackVenueMappingRepository;
import com.ro.lib.visit.repo.RatingRepository;
import com.ro.lib.visit.repo.ReviewReprository;
import com.ro.lib.visit.repo.VisitRepository;
import com.ro.lib.visit.repo.VisitRuleRepository;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Apart from the injected repositories and the factory, the only field is the batch processor, so
 * every booking call builds its engine from data it loads itself.
 */
@Service
public class VisitService {

	/**
	 * Criteria ids used by the three-score addReview overload, both to pick the visitor's earlier
	 * scores out of a review's rating set and to create the new rating rows; rows with any other
	 * criteria id are ignored there.
	 */
	private static final int RATING_CRITERIA_FOOD = 1;
	private static final int RATING_CRITERIA_SERVICE = 2;
	private static final int RATING_CRITERIA_DECOR = 3;

	@Autowired
	private VisitRepository visitRepo;
	@Autowired
	private OutletRepository outletRepo;
	@Autowired
	private VisitRuleRepository visitRuleRepo;
	@Autowired
	private ReviewReprository reviewRepro;
	@Autowired
	private BookingEngineFactory bookingEngineFactory;
	@Autowired
	private RestaurantRepository restRepo;
	@Autowired
	private RatingRepository ratingRepository;
	@Autowired
	private FeedbackVenueMappingRepository feedbackVenueMappingRepository;
	@Autowired
	private ConciergeCompanyRepository conciergeCompanyRepository;

	/**
	 * Shared by every checkAvailability call on this service instance, which hands it one callable
	 * per outlet; its constructor arguments are passed through as they stand.
	 */
	private final BatchTaskProcessor<ReservationQueryResult> batchProcessor = new BatchTaskProcessor<ReservationQueryResult>(10, 40, 5000L, 200);

	public OutletEntity getOutletEntity(long venueId) {
		return outletRepo.findOne(venueId);
	}

	public VisitEntity getVisitById(long visitId) {
		return visitRepo.findOne(visitId);
	}

	public List<VisitEntity> getVenueVisits(long venueId, LocalDate date) {
		// The day runs from 04:00 on the given date to 04:00 on the next, so a visit arriving at
		// 01:30 is listed under the previous date.
		LocalDateTime start = date.toLocalDateTime(new LocalTime(4, 0));
		LocalDateTime end = start.plusDays(1);

		return visitRepo.getVenueVisitsInRange(venueId, start, end, new Sort(Sort.Direction.ASC, "arrival"));
	}

	public List<VisitEntity> getVenueVisits(long venueId, long areaId, LocalDateTime startDateTime) {
		// The window reaches two hours on either side of the given time: for 20:00 it spans 18:00
		// to 22:00, sorted by arrival.
		LocalDateTime start = startDateTime.minusHours(2);
		LocalDateTime end = startDateTime.plusHours(2);
		return visitRepo.getVenueVisitsInAreaWithinRange(venueId, areaId, start, end, new Sort(Sort.Direction.ASC, "arrival"));
	}

	public List<VisitEntity> getUpcomingVisitsByEmail(List<Long> venueIds, String email) {
		return visitRepo.getUpcomingVisitsByEmail(venueIds, email);
	}

	public ReservationQueryResult availability(BookingQuery query) {
		// The outlet lookup is the only step this overload adds; a caller that already holds the
		// outlet can call the two-argument form and skip it.
		OutletEntity outlet = getOutletEntity(query.getVenueId());

		return availability(query, outlet);
	}

	public ReservationQueryResult availability(BookingQuery query, OutletEntity outlet) {

		// Visits are loaded from three hours before arrival to three hours after departure, enough
		// for the engine to see every booking that overlaps the slots it tries up to three hours on.
		List<VisitEntity> visitEntities = visitRepo.getVenueVisits(query.getVenueId(), query.getArrival().minusHours(3),
			query.getDeparture().plusHours(3));
		// The venue's rules and the visits loaded above both go to getVisitManager, which builds a
		// new engine for this one query.
		List<VisitRuleEntity> visitRuleEntities = visitRuleRepo.getAllRulesForVenue(query.getVenueId());
		BookingEngine manager = getVisitManager(outlet, visitRuleEntities, visitEntities);

		VisitEntity existing = null;

		// if visitId is assigned, then availability is for modify visit
		if (query.getVisitId() != null) {
			existing = getVisitById(query.getVisitId());
		}

		// existing stays null for a new booking; for a modification it is the stored visit, or
		// null when the id matches no visit.
		return manager.availability(query, existing);
	}

	public List<OutletEntity> findAllOutletsByIds(List<Long> venueIds) {
		return outletRepo.findAllOutletsByIds(venueIds);
	}

	public Map<Long, ReservationQueryResult> checkAvailability(final BookingQuery query, List<Long> venueIds) {
		// Only outlets the repository finds get a callable, so an unknown venue id has no entry in
		// the returned map.
		List<OutletEntity> outlets = findAllOutletsByIds(venueIds);
		List<Callable<ReservationQueryResult>> callableList = new ArrayList<Callable<ReservationQueryResult>>(venueIds.size());
		for (final OutletEntity outlet : outlets) {
			callableList.add(new Callable<ReservationQueryResult>() {
				@Override
				public ReservationQueryResult call() throws Exception {
					try {
						// Each callable works on its own copy of the query, because the callables
						// may run on several threads at once and setting the venue id on the
						// shared query would leak between them.
						BookingQuery innerQuery = new BookingQuery(query);
						innerQuery.setVenueId(outlet.getId());
						return availability(innerQuery, outlet);
					} catch (Exception ex) {
						return null;
					}
				}
			});
		}

		Map<Long, ReservationQueryResult> reservationQueryResults = new HashMap<Long, ReservationQueryResult>();
		try {
			// If the batch is interrupted or fails, the method returns whatever was collected so
			// far, possibly an empty map. The interrupt flag is restored.
			for (ReservationQueryResult result : batchProcessor.execute(callableList)) {
				if (result != null) {
					// Results are keyed by the venue id they carry, so the map can be looked up by
					// the ids the caller passed in.
					reservationQueryResults.put(result.venueId, result);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return reservationQueryResults;
	}

	/**
	 * Loads the outlet, the visits from three hours before the requested start to three hours
	 * after its end, and the venue's rules. It then hands the engine the request together with the
	 * stored visit that has the request's visit id.
	 */
	public VisitEntity reserve(BookingRequest request) {
		OutletEntity outlet = getOutletEntity(request.getVenueId());
		List<VisitEntity> visitEntities = visitRepo.getVenueVisits(request.getVenueId(), request.getStart().minusHours(3),
			request.getEnd().plusHours(3));
		List<VisitRuleEntity> visitRuleEntities = visitRuleRepo.getAllRulesForVenue(request.getVenueId());
		BookingEngine manager = getVisitManager(outlet, visitRuleEntities, visitEntities);

		VisitEntity existing = getVisitById(request.getVisitId());

		VisitEntity visit = manager.reserve(request, existing);
		// A null from the engine means the booking was not made; this overload turns it into a
		// ReserveOutException, while reserve(request, outlet) returns the null to its caller.
		if (visit == null) {
			throw new ReserveOutException("Failed to reserve");
		}

		return visit;
	}

	/**
	 * Same steps as reserve(request), but with the caller's outlet instead of a lookup; the
	 * engine's result goes back unchecked.
	 */
	public VisitEntity reserve(BookingRequest request, OutletEntity outlet) {
		List<VisitEntity> visitEntities = visitRepo.getVenueVisits(request.getVenueId(), request.getStart().minusHours(3),
			request.getEnd().plusHours(3));
		List<VisitRuleEntity> visitRuleEntities = visitRuleRepo.getAllRulesForVenue(request.getVenueId());
		BookingEngine manager = getVisitManager(outlet, visitRuleEntities, visitEntities);

		VisitEntity existing = getVisitById(request.getVisitId());

		return manager.reserve(request, existing);
	}

	public VisitEntity directReserve(BookingRequest request, Long updateSource) {
		OutletEntity outlet = getOutletEntity(request.getVenueId());
		List<VisitEntity> visitEntities = visitRepo.getVenueVisits(request.getVenueId(), request.getStart().minusHours(3),
			request.getEnd().plusHours(3));
		List<VisitRuleEntity> visitRuleEntities = visitRuleRepo.getAllRulesForVenue(request.getVenueId());
		BookingEngine manager = getVisitManager(outlet, visitRuleEntities, visitEntities);

		VisitEntity existing = getVisitById(request.getVisitId());

		// forceReserve is called instead of reserve and also receives updateSource; the visit
		// window and rules are loaded exactly as for reserve.
		return manager.forceReserve(request, existing, updateSource);
	}

	public VisitEntity cancelVisit(long visitId) {
		VisitEntity visitEntity = visitRepo.findOne(visitId);
		// Missing ids and visits already CANCELLED both throw, so a second cancel is reported as
		// an error and not repeated.
		if (visitEntity == null) {
			throw new ReserveOutException("Cannot cancel reservation, reservation with id " + visitId + " does not exist");
		}

		if (VisitStatus.CANCELLED.equals(visitEntity.getStatus())) {
			throw new ReservationIsAlreadyCanceledException("cannot cancel reservation, reservation is already cancelled!");
		}

		// The status change is saved and flushed before the engine step below, which receives the
		// saved visit.
		visitEntity.setStatus(VisitStatus.CANCELLED);
		visitEntity.setUpdateSource(null);
		visitEntity.setUpdatedBy(visitEntity.getPersonId());
		visitEntity = visitRepo.saveAndFlush(visitEntity);

		// Only venues whose restaurant record has engine type RESPAK go on to the engine step;
		// other venues stop after the local save.
		if (restRepo.findOne(visitEntity.getVenue().getId()).getEngineType().toString().equals(VenueEntity.EngineType.RESPAK.name())) {
			// The engine is built without rules or visits because only its cancel call is used.
			// The instanceof check is also false when getVisitManager returns null for an outlet
			// that is not REST.
			BookingEngine manager = getVisitManager(getOutletEntity(visitEntity.getVenue().getId()), null, null);
			if (manager instanceof RespakBookingEngine) {
				((RespakBookingEngine) manager).cancelVisit(visitEntity);
			}
		}
		return visitEntity;
	}

	public VisitEntity cancelVisit(long visitId, String comment, VisitStatus visitStatus) {
		VisitEntity visitEntity = visitRepo.findOne(visitId);
		if (visitEntity == null) {
			throw new ReserveOutException("Cannot cancel reservation, reservation with id " + visitId + " does not exist");
		}

		if (VisitStatus.CANCELLED.equals(visitEntity.getStatus())) {
			throw new ReservationIsAlreadyCanceledException("cannot cancel reservation, reservation is already cancelled!");
		}

		// Only NO_SHOW is kept as given; any other status passed in, null included, cancels the
		// visit.
		if (visitStatus == VisitStatus.NO_SHOW) {
			visitEntity.setStatus(VisitStatus.NO_SHOW);
		} else {
			visitEntity.setStatus(VisitStatus.CANCELLED);
		}

		// The reason is stored as a COMMENT-coded entry with a fresh id, created by the visit's
		// own person and saved through the visit's comment list. Unlike cancelVisit(long), this
		// overload neither clears updateSource nor calls the engine.
		VisitCommentEntity visitCommentEntity = new VisitCommentEntity();
		visitCommentEntity.setCode(VisitCode.COMMENT.name());
		visitCommentEntity.setId(IdUtils.newID() );
		visitCommentEntity.setCreatedBy(visitEntity.getPersonId());
		visitCommentEntity.setCreateTimestamp(new LocalDateTime());
		visitCommentEntity.setUpdateTimestamp(new LocalDateTime());
		visitCommentEntity.setComment(comment);
		visitCommentEntity.setVisit(visitEntity);

		visitEntity.getComments().add(visitCommentEntity);
		visitEntity = visitRepo.saveAndFlush(visitEntity);

		return visitEntity;
	}

	public VisitEntity confirmVisit(long visitId) {
		VisitEntity visitEntity = visitRepo.findOne(visitId);
		if (visitEntity == null) {
			throw new ReserveOutException("Cannot confirm reservation, reservation with id " + visitId + " does not exist");
		}
		// No status check is made, so any existing visit, a cancelled one included, becomes
		// CONFIRMED.
		visitEntity.setStatus(VisitStatus.CONFIRMED);
		visitEntity = visitRepo.saveAndFlush(visitEntity);
		return visitEntity;
	}

	public VisitEntity changeVisitStatus(Long visitId, VisitStatus status) {
		VisitEntity visitEntity = visitRepo.findOne(visitId);
		if (visitEntity == null) {
			throw new ReserveOutException("Reservation with id " + visitId + " does not exist");
		}
		visitEntity.setStatus(status);
		// The waiting and partially seated flags follow the status set here, so that neither
		// overrides it on save.
		visitEntity.setVisitWait(status == VisitStatus.WAITING);
		visitEntity.setPartiallySeated(status == VisitStatus.PARTIALLY_SEATED);
		// The update time uses the server's default zone, while the actual arrival and departure
		// below use the venue's zone.
		visitEntity.setUpdateTimestamp(new LocalDateTime());

		// Joda's DateTimeZone.forID throws IllegalArgumentException for a zone id it does not
		// recognise.
		DateTimeZone dateTimeZone = DateTimeZone.forID(visitEntity.getVenue().getDateTimeZone());
		// These six statuses mean the party has not arrived, so actual covers, arrival and
		// departure are wiped, and moving a seated visit back to CONFIRMED undoes the seating.
		// They are the same six that getPendingVisitStatuses returns.
		if (status.equals(VisitStatus.PENDING) || status.equals(VisitStatus.CONFIRMED)
			|| status.equals(VisitStatus.WAITING_LIST) || status.equals(VisitStatus.WRONG_NUMBER)
			|| status.equals(VisitStatus.NO_ANSWER) || status.equals(VisitStatus.LATE)) {
			visitEntity.setActualCovers(null);
			visitEntity.setActualArrival(null);
			if (visitEntity.getActualDeparture() != null) {
				visitEntity.setActualDeparture(null);
			}
		} else if (status.equals(VisitStatus.DEPARTED)) {
			// DEPARTED only adds the departure time; the recorded arrival and covers stay as they
			// were.
			visitEntity.setActualDeparture(new LocalDateTime(dateTimeZone));
		} else {
			// Any other status counts as the party being in house. If arrival and covers are
			// already recorded they are kept, so a move between two seated statuses keeps the
			// first arrival time. Otherwise the booked covers and the current time are used: a
			// booking for 4 gets actualCovers 4. Departure is then cleared, so reseating a
			// departed visit reopens it.
			if (visitEntity.getActualCovers() != null && visitEntity.getActualArrival() != null) {
				visitEntity.setActualCovers(visitEntity.getActualCovers());
				visitEntity.setActualArrival(visitEntity.getActualArrival());
			} else {
				visitEntity.setActualCovers(visitEntity.getCovers());
				visitEntity.setActualArrival(new LocalDateTime(dateTimeZone));
			}
			visitEntity.setActualDeparture(null);
		}
		visitEntity = visitRepo.saveAndFlush(visitEntity);
		return visitEntity;
	}

	public List<VisitEntity> getVisits(long personId) {
		return visitRepo.getPersonActiveVisits(personId);
	}

	public List<VisitEntity> getHistoryReservations(long personId) {
		// Defaults to the first page of ten rows.
		return getHistoryReservations(personId, new PageRequest(0, 10));
	}

	public List<VisitEntity> getHistoryReservations(long personId, Pageable page) {
		return visitRepo.getHistoryReservations(personId, page);
	}

	public List<VisitEntity> getUpcomingReservations(long personId) {
		return visitRepo.getUpcomingReservations(personId);
	}

	public List<VisitEntity> getHistoryReservations(long personId, long clientId, Pageable page) {
		return visitRepo.getHistoryReservations(personId, clientId, page);
	}

	public List<VisitEntity> getUpcomingReservations(long personId, long clientId) {
		return visitRepo.getUpcomingReservations(personId, clientId);
	}

	public List<VisitEntity> getCancelledReservations(long venueId, LocalDateTime date) {
		// Only the calendar date of the argument is used; its time is replaced by the same
		// 04:00-to-04:00 window as getVenueVisits(venueId, date).
		LocalDateTime startdate = new LocalDateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 4, 0);
		LocalDateTime enddate = startdate.plusDays(1);
		return visitRepo.getCancelledReservations(venueId, startdate, enddate);
	}

	public List<VisitEntity> getNoShowReservations(long venueId, LocalDateTime date) {
		// Same window as getCancelledReservations: any time on a given date selects 04:00 that day
		// up to 04:00 the next.
		LocalDateTime startdate = new LocalDateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 4, 0);
		LocalDateTime enddate = startdate.plusDays(1);
		return visitRepo.getNoShowReservations(venueId, startdate, enddate);
	}

	public VisitEntity updateReservation(long visitId, int covers, LocalDateTime arrival, LocalTime time) {
		// getVisitEntity throws for a missing or cancelled visit, so only live bookings are
		// changed.
		VisitEntity visitEntity = getVisitEntity(visitId);
		visitEntity.setArrival(arrival);
		// Departure is always fixed three hours after arrival, so an arrival at 19:30 gives 22:30.
		visitEntity.setDeparture(arrival.plusHours(3));
		visitEntity.setCovers(covers);
		visitRepo.saveAndFlush(visitEntity);

		return visitEntity;
	}

	public VisitEntity updateReservation(long visitId, int covers, LocalDateTime arrival, LocalDateTime departure,
										 Map<String, String> clientVisitAttributes) {
		// clientVisitAttributes must not be null; its keys are comment codes and its values the
		// comment texts.
		VisitEntity visitEntity = getVisitEntity(visitId);
		visitEntity.setArrival(arrival);
		visitEntity.setDeparture(departure);
		visitEntity.setCovers(covers);

		List<VisitCommentEntity> comments = visitEntity.getComments();
		// The loop walks a copy because it removes entries from the live comment list, which would
		// otherwise throw ConcurrentModificationException.
		List<VisitCommentEntity> copyOfComments = new ArrayList<>(comments);
		Set<String> visitCommentCodes = new HashSet<>();
		for (VisitCommentEntity comment : copyOfComments) {
			// A comment stays if the client sent its code or if it is a PROMOTION or RESPAK entry;
			// every other comment is removed. Only COMMENT and SMOKING texts are overwritten.
			// Example: comments COMMENT, PROMOTION and X with attributes COMMENT and SMOKING keep
			// COMMENT with its new text, keep PROMOTION and drop X, and the next loop adds
			// SMOKING.
			if (clientVisitAttributes.containsKey(comment.getCode())
					|| comment.getCode().equals(VisitCode.PROMOTION.toString()) || comment.getCode().equals(VisitCode.RESPAK.toString())) {
				// Kept codes are recorded so the next loop does not add a second comment for them,
				// PROMOTION and RESPAK included.
				visitCommentCodes.add(comment.getCode());

				if (comment.getCode().equals(VisitCode.COMMENT.toString())) {
					comment.setComment(clientVisitAttributes.get(VisitCode.COMMENT.toString()));
				}
				if (comment.getCode().equals(VisitCode.SMOKING.toString())) {
					comment.setComment(clientVisitAttributes.get(VisitCode.SMOKING.toString()));
				}
				continue;
			}
			comments.remove(comment);
		}

		// Add the client attributes that have no comment yet
		for (Map.Entry<String, String> clientVisitAttribute: clientVisitAttributes.entrySet()) {
			if (visitCommentCodes.contains(clientVisitAttribute.getKey()))
				continue;

			// New comments here get only a code, a text and the link back to the visit.
			VisitCommentEntity visitCommentEntity = new VisitCommentEntity();
			visitCommentEntity.setCode(clientVisitAttribute.getKey());
			visitCommentEntity.setComment(clientVisitAttribute.getValue());
			visitCommentEntity.setVisit(visitEntity);
			comments.add(visitCommentEntity);
		}

		visitRepo.saveAndFlush(visitEntity);

		return visitEntity;
	}

	private VisitEntity getVisitEntity(long visitId) {
		// Shared guard for both updateReservation overloads: a missing visit or one already
		// CANCELLED throws ReserveOutException.
		VisitEntity visitEntity = visitRepo.findOne(visitId);
		if (visitEntity == null) {
			throw new ReserveOutException("Cannot modify reservation, reservation with id " + visitId + " does not exist");
		}

		if (VisitStatus.CANCELLED.equals(visitEntity.getStatus())) {
			throw new ReserveOutException("cannot modify reservation, reservation is already cancelled!");
		}
		return visitEntity;
	}

	public List<VisitEntity> getReviewsByVenueId(long venueId) {
		return reviewRepro.getReviewByVenueId(venueId);
	}

	public List<VisitEntity> getReviewsByVenueId(long venueId, int page, int size) {
		Pageable pageable = new PageRequest(page, size);
		return reviewRepro.getReviewByVenueId(venueId, pageable);
	}

	public List<VisitEntity> getReviewsByPersonId(long personId, int page, int size) {
		Pageable pageable = new PageRequest(page, size);
		return reviewRepro.getReviewByPersonId(personId, pageable);
	}

	public void addReview(long visitId, int foodRating, int atmosphereRating, int serviceRating, String reviewComment, List<FeatureEntity> recommendedFeatures) {
		// A missing visit is ignored without any error.
		VisitEntity visitEntity = visitRepo.findOne(visitId);
		if (visitEntity == null) {
			return;
		}

		ReviewEntity review = visitEntity.getVisitReview();

		boolean newReview = false;
		double oldUserFoodRating = 0;
		double oldUserServiceRating = 0;
		double oldUserAtmosphereRating = 0;

		// A first review is created, tied to the visit's venue and saved at once. review is then
		// re-read from the saved visit, so the rating rows below take their review id from the
		// instance the save returned.
		if (review == null) {
			review = new ReviewEntity();
			visitEntity.setVisitReview(review);
			review.setVenueId(visitEntity.getVenue().getId());
			visitEntity = visitRepo.saveAndFlush(visitEntity);

			review = visitEntity.getVisitReview();
			newReview = true;
		} else {
			// For an edited review, the visitor's earlier three scores are collected so the
			// restaurant average below can swap them out; any criterion not found leaves its old
			// score at 0.
			for (RatingEntity rating : review.getRatingSet()) {
				switch (rating.getRatingCriteria().getRatingCriteriaId()) {
					case RATING_CRITERIA_FOOD:
						oldUserFoodRating = rating.getRatingValue().intValue();
						break;
					case RATING_CRITERIA_SERVICE:
						oldUserServiceRating = rating.getRatingValue().intValue();
						break;
					case RATING_CRITERIA_DECOR:
						oldUserAtmosphereRating = rating.getRatingValue().intValue();
						break;
				}
			}
		}

		review.setRecommendedFeatures(recommendedFeatures);
		review.setVisible(true);
		review.setReviewComment(reviewComment);
		visitRepo.saveAndFlush(visitEntity);

		// One row per criterion is saved for this review with the scores given in this call.
		ratingRepository.save(new RatingEntity(RATING_CRITERIA_FOOD, review.getReviewId(), foodRating));
		ratingRepository.save(new RatingEntity(RATING_CRITERIA_SERVICE, review.getReviewId(), serviceRating));
		ratingRepository.save(new RatingEntity(RATING_CRITERIA_DECOR, review.getReviewId(), atmosphereRating));

		long venueId = visitEntity.getVenue().getId();

		// The restaurant row with the visit's venue id holds the running average over all
		// criterion scores and the review count.
		RestaurantEntity restaurant = restRepo.getOne(venueId);

		double restaurantRatingAverage = restaurant.getRatingAverage();
		long restaurantReviewCount = restaurant.getReviewCount();

		// The average covers three scores per review, so a new review adds its three. With 4
		// reviews averaging 3.5 and scores 5, 4 and 3, the result is (3*4*3.5 + 12) / 15 = 54/15 =
		// 3.6, and the count becomes 5.
		if (newReview) {
			restaurantRatingAverage = ((3 * restaurantReviewCount * restaurantRatingAverage) +
				(foodRating + serviceRating + atmosphereRating)) / (3 * (restaurantReviewCount + 1));
			restaurantReviewCount++;
		} else {
			// An edit keeps the count and swaps the old sum for the new one: with 5 reviews at
			// 3.6, old scores 5, 4, 3 and new scores 2, 3, 4, the result is (54 + 9 - 12) / 15 =
			// 3.4.
			restaurantRatingAverage = ((3 * restaurantReviewCount * restaurantRatingAverage) + (foodRating + serviceRating +
				atmosphereRating) - (oldUserFoodRating + oldUserServiceRating + oldUserAtmosphereRating)) / (3 * restaurantReviewCount);
		}

		restaurant.setRatingAverage(restaurantRatingAverage);
		restaurant.setReviewCount(restaurantReviewCount);
		restRepo.saveAndFlush(restaurant);
	}

	/**
	 * Add user review about particular reservation
	 * Also adds user answer on specific question and user rating on specific criteria
	 *
	 * @param visitId       id of reservation
	 * @param userAnswer    key - questionId, value - answer on question
	 * @param criterias     key - ratingCriteriaId, value - users rate on rating criteria
	 * @param visitReview   review comment
	 * @param isRecommended does user recommend this venue or not
	 */
	public VisitEntity addReview(long visitId, Map<Integer, String> userAnswer, Map<Integer, Integer> criterias, String visitReview,
								 List<Integer> userTags, boolean isRecommended) {
		// A fresh ReviewEntity is built on each call and attached to the visit, replacing whatever
		// review it held; the answers, ratings and tags built below all point back to it.
		VisitEntity visitEntity = visitRepo.findOne(visitId);
		ReviewEntity review = new ReviewEntity();

		//parse user answers on each questions
		List<AnswerEntity> answers = new ArrayList<>();
		for (Map.Entry<Integer, String> entry : userAnswer.entrySet()) {
			if (entry.getKey() != 0) { //skip entries with question id 0
				QuestionEntity question = getQuestionById(entry.getKey());
				AnswerEntity answer = new AnswerEntity();
				answer.setQuestionAnswer(entry.getValue());
				answer.setReview(review);
				answer.setQuestionId(question);
				answers.add(answer);
			}
		}

		//parse user rates on each rating criteria
		List<RatingEntity> ratings = new ArrayList<>();
		for (Map.Entry<Integer, Integer> entry : criterias.entrySet()) {
			// The criterion is looked up for every entry, but a score of 0 produces no rating row,
			// so 0 means not rated.
			RatingCriteriaEntity criteria = getRatingCriteriaById(entry.getKey());
			if (entry.getValue() != 0) {
				RatingEntity rating = new RatingEntity();
				rating.setRatingCriteria(criteria);
				rating.setRatingValue(entry.getValue());
				rating.setReview(review);
				ratings.add(rating);
			}
		}

		//parse user tags
		List<TagEntity> tags = new ArrayList<>();
		for (Integer tagId : userTags) {
			// Each tag id is looked up in turn; the list keeps the caller's order and any repeated
			// ids.
			TagEntity tag = getTagById(tagId);
			tags.add(tag);
		}

		review.setVisible(Boolean.TRUE);
		review.setReviewComment(visitReview);
		review.setAnswerSet(answers);
		review.setRatingSet(ratings);
		review.setTagSet(tags);
		review.setRecommended(isRecommended);

		visitEntity.setVisitReview(review);
		review.setVenueId(visitEntity.getVenue().getId());
		// save followed by flush pushes the change to the database before the visit is returned.
		visitRepo.save(visitEntity);
		visitRepo.flush();

		return visitEntity;
	}

	public TagEntity getTagById(int tagId) {
		return reviewRepro.getTagById(tagId);
	}

	public QuestionEntity getQuestionById(int questionId) {
		return reviewRepro.getQuestionById(questionId);
	}

	public RatingCriteriaEntity getRatingCriteriaById(int ratingCriteriaId) {
		return reviewRepro.getRatingCriteriaById(ratingCriteriaId);
	}

	public List<QuestionEntity> getQuestions(VenueType venueType) {
		return reviewRepro.getQuestions(venueType);
	}

	public List<TagEntity> getTags(VenueType venueType) {
		return reviewRepro.getTags(venueType);
	}

	public List<RatingCriteriaEntity> getRatingCriterias(VenueType venueType) {
		return reviewRepro.getRatingCriterias(venueType);
	}

	public Double getOverallReviewRate(long venueId) {
		return reviewRepro.getOverallReviewRate(venueId);
	}

	public FeedbackVenueMappingEntity findByVenueId(Long venueId) {
		return feedbackVenueMappingRepository.findOne(venueId);
	}

	public long getNumberOfvisits(List<Long> venueIds, LocalDateTime startDate, LocalDateTime endDate) {
		return visitRepo.getVenueVisitCount(venueIds, startDate, endDate);
	}

	public long getNumberOfFeedbackForvisits(List<Long> venueIds, LocalDateTime startDate, LocalDateTime endDate) {
		return visitRepo.getVenueVisitFeedbackCount(venueIds, startDate, endDate);
	}

	/**
	 * Cached in the shared single cache store under the method name plus venue id, so repeat calls
	 * for a venue may be answered without a query.
	 */
	@Cacheable(value = "ro_single_cache_store", key = "{#root.methodName, #root.args[0]}")
	public List getOverallRatingsCategories(long venueId) {

		return reviewRepro.getOverallRatingsCategories(venueId);
	}

	public List<VisitEntity> getVisitsInDateRange(long venueId, LocalDateTime periodStart, LocalDateTime periodEnd) {
		return visitRepo.getVisitsInDateRange(venueId, periodStart, periodEnd);
	}

	public List<Object[]> getVisitsAndCoversCountInDateRange(long venueId, Long areaId, LocalDateTime periodStart, LocalDateTime periodEnd) {
		return visitRepo.getVisitsAndCoversCountInDateRange(venueId, areaId, periodStart, periodEnd);
	}

	public List<Object[]> getVisitsAndCoversCountInDateRange(List<Long> venueIds, LocalDateTime periodStart, LocalDateTime periodEnd) {
		return visitRepo.getVisitsAndCoversCountInDateRange(venueIds, periodStart, periodEnd);
	}

	public List<VisitEntity> getVisitsBySourceAndMedium(long venueId, VisitEntity.VisitSource source, VisitEntity.VisitMedium medium) {
		List<VisitEntity> visits;
		try {
			// Any repository failure is printed and replaced by an empty list, so callers cannot
			// tell a failure from a venue with no matching visits.
			visits = visitRepo.getVisitsBySourceAndMedium(venueId, source, medium);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			visits = new ArrayList<VisitEntity>();
		}
		return visits;
	}

	public List<VisitEntity> getVisitsSync(long venueId, LocalDateTime lastSync, Long updateSource) {
		return visitRepo.getVisitsSync(venueId, lastSync, updateSource);
	}

	/**
	 * Returns the Booking Engine object for a specific venue given the outlet object, a list of {@link com.ro.lib.visit.entity.rule.VisitRuleEntity} and a list of {@link com.ro.lib.visit.entity.VisitEntity}.
	 * @param outlet
	 * @param visitRules
	 * @param visits
	 * @return {@link com.ro.lib.visit.booking.engine.BookingEngine} instance.
	 */
	private BookingEngine getVisitManager(OutletEntity outlet, List<VisitRuleEntity> visitRules, List<VisitEntity> visits) {
		// Choose Outlet specialized management implementation
		switch (outlet.getType()) {
			// Only REST outlets get an engine from the factory; every other type returns null.
			case REST:
				return bookingEngineFactory.getBookingEngine(outlet, visitRules, visits);
			default:
				return null;
		}
	}

	/**
	 * Extracts the basic visits statistics from visits, based on venueId[s], in a specific date range.
	 * @param venueId
	 * @param start
	 * @param end
	 * @return An Map<String, Integer> with the following entries (when present): <br/>
	 *  * "expectedCount": Pending visits count <br/>
	 * 	* "expectedCovers": Pending visits covers count <br/>
	 * 	* "waitingListCount": Waiting List visits count <br/>
	 * 	* "waitingListCovers": Waiting List visits covers count <br/>
	 * 	* "resInHouseCount": Reservation/Confirmed/Seated visits count <br/>
	 * 	* "resInHouseCovers": Reservation/Confirmed/Seated visits covers count <br/>
	 * 	* "walkinInHouseCount": Walk-in/Confirmed/Seated visits count <br/>
	 * 	* "walkinInHouseCovers": Walk-in/Confirmed/Seated visits covers count <br/>
	 * 	* "resDepartedCount": Reservation/Departed/Cleaned visits count <br/>
	 * 	* "resDepartedCovers": Reservation/Departed/Cleaned visits covers count <br/>
	 * 	* "walkinDepartedCount": Walk-in/Departed/Cleaned visits count <br/>
	 * 	* "walkinDepartedCovers": Walk-in/Departed/Cleaned visits covers count <br/>
	 * 	* "resNoShowCount": Reservation/NoShow visits count <br/>
	 * 	* "resNoShowCovers": Reservation/NoShow visits covers count <br/>
	 * 	* "walkinNoShowCount": Walk-in/NoShow visits count <br/>
	 * 	* "walkinNoShowCovers": Walk-in/NoShow visits covers count <br/>
	 * 	* "resCancelledCount": Reservation/Cancelled visits count <br/>
	 * 	* "resCancelledCovers": Reservation/Cancelled visits covers count <br/>
	 * 	* "walkinCancelledCount": Walk-in/Cancelled visits count <br/>
	 * 	* "walkinCancelledCovers": Walk-in/Cancelled visits covers count
	 */
	public Map<String, Integer> getBasicVisitsStatistics(long venueId, LocalDateTime start, LocalDateTime end) {
		Map<String, Integer> result = new HashMap<>();
		// The repository receives the range as text in yyyy-MM-dd HH:mm:ss form, not as date
		// objects.
		String startDateTime = start.toString("yyyy-MM-dd HH:mm:ss");
		String endDateTime = end.toString("yyyy-MM-dd HH:mm:ss");

		// Each row holds a count (BigInteger), booked covers (BigDecimal, nullable), actual covers
		// (BigDecimal, nullable), a status name and a fifth column. A row counts as a reservation
		// when both its booked covers and its fifth column are non-null, and as a walk-in
		// otherwise.
		List<Object[]> visits = visitRepo.getBasicVisitsStatistics(venueId, startDateTime, endDateTime);

		for (Object[] data : visits) {
			Integer totalCount = ((BigInteger) data[0]).intValue();
			Integer coversCount = data[1] != null ? ((BigDecimal) data[1]).intValue() : null;
			Integer actualCovers = data[2] != null ? ((BigDecimal) data[2]).intValue() : null;

			// These five statuses are merged into the expected totals, so their rows are added
			// together. A row with null covers adds nothing to the covers.
			if (data[3].equals(VisitStatus.PENDING.toString()) || data[3].equals(VisitStatus.CONFIRMED.toString())
				|| data[3].equals(VisitStatus.NO_ANSWER.toString()) || data[3].equals(VisitStatus.LATE.toString())
				|| data[3].equals(VisitStatus.WRONG_NUMBER.toString())) {
				result.put("expectedCount", result.containsKey("expectedCount") ? (result.get("expectedCount") + totalCount) : totalCount);
				result.put("expectedCovers", add(result.get("expectedCovers"), coversCount));
			} else if (data[3].equals(VisitStatus.WAITING_LIST.toString())) {
				// Waiting-list keys are set from a single row, not added to earlier values.
				result.put("waitingListCount", totalCount);
				result.put("waitingListCovers", coversCount);
			} else if (data[3].equals(VisitStatus.CANCELLED.toString())) {
				// Reservations report booked covers and walk-ins report actual covers; no-shows,
				// departures and in-house visits below use the same split.
				if (data[1] != null && data[4] != null) {
					result.put("resCancelledCount", totalCount);
					result.put("resCancelledCovers", coversCount);
				} else {
					result.put("walkinCancelledCount", totalCount);
					result.put("walkinCancelledCovers", actualCovers);
				}
			} else if (data[3].equals(VisitStatus.NO_SHOW.toString())) {
				if (data[1] != null && data[4] != null) {
					result.put("resNoShowCount", totalCount);
					result.put("resNoShowCovers", coversCount);
				} else {
					result.put("walkinNoShowCount", totalCount);
					result.put("walkinNoShowCovers", actualCovers);
				}
			}
			else if (data[3].equals(VisitStatus.DEPARTED.toString())) {
				if (data[1] != null && data[4] != null) {
					result.put("resDepartedCount", totalCount);
					result.put("resDepartedCovers", coversCount);
				} else {
					result.put("walkinDepartedCount", totalCount);
					result.put("walkinDepartedCovers", actualCovers);
				}
			}
			else {
				// Every status not matched above, such as a seated one, counts as in house, and
				// its rows are summed.
				if (data[1] != null && data[4] != null) {
						result.put("resInHouseCount", result.containsKey("resInHouseCount") ? (result.get("resInHouseCount") + totalCount) : totalCount);
						// coversCount is not null in this branch because data[1] was checked, so
						// the sum never unboxes a null.
						result.put("resInHouseCovers", result.containsKey("resInHouseCovers") ? (result.get("resInHouseCovers") + coversCount) : coversCount);
				} else {
						result.put("walkinInHouseCount", result.containsKey("walkinInHouseCount") ? (result.get("walkinInHouseCount") + totalCount) : totalCount);
						// Walk-in covers use the actual covers, because a walk-in has no booked
						// covers. A null actualCovers adds nothing.
						result.put("walkinInHouseCovers", add(result.get("walkinInHouseCovers"), actualCovers));
				}
			}
		}

		return result;
	}

	/** The sum of two covers counts, either of which may be null. */
	private static Integer add(Integer total, Integer covers) {
		// For example, add(null, 4) is 4, add(6, null) is 6 and add(6, 4) is 10; two nulls give
		// null.
		return total == null ? covers : covers == null ? total : Integer.valueOf(total + covers);
	}

	/**
	 * In case user have more reservations
	 * @param personId
	 * @param pageNumber
	 * @param pageSize
	 * @return
	 */
	public List<VisitEntity> getUserReservations(long personId, int pageNumber, int pageSize) {
		// Pending bookings, by arrival ascending, fill the first pages and past ones, by arrival
		// descending, follow. With 25 pending and pageSize 10, maxPendingPageNumber is 2: pages 0
		// and 1 hold only pending rows, and page 2 holds pending rows 20 to 24 plus past page 0.
		// Page 3 then asks for past page 1. pageSize must be positive, since zero throws
		// ArithmeticException.
		List<VisitEntity> userReservations = new ArrayList<VisitEntity>(pageSize);
		Set<VisitStatus> pendingVisitStatuses = getPendingVisitStatuses();

		int pendingReservationsCount = (int) visitRepo.getReservationsCount(personId, pendingVisitStatuses);
		int maxPendingPageNumber = pendingReservationsCount / pageSize;
		if (pageNumber <= maxPendingPageNumber) {
			userReservations.addAll(visitRepo.getReservationsIncludingVisitStatusesOrderByArrivalAscending(personId, pendingVisitStatuses, new PageRequest(pageNumber, pageSize)));
		}
		if (pageNumber >= maxPendingPageNumber) {
			userReservations.addAll(visitRepo.getReservationsExcludingVisitStatusesOrderByArrivalDescending(personId, pendingVisitStatuses, new PageRequest(pageNumber - maxPendingPageNumber, pageSize)));
		}

		return userReservations;
	}

	public int getUserReservationsPageCount(long personId, int pageCount) {
		Set<VisitStatus> pendingVisitStatuses = getPendingVisitStatuses();

		Long pendingStatusesCount = visitRepo.getReservationsIncludingVisitStatusesOrderByArrivalAscendingCount(personId, pendingVisitStatuses);
		Long historyStatusesCount = visitRepo.getReservationsExcludingVisitStatusesOrderByArrivalDescendingCount(personId, pendingVisitStatuses);

		// Both counts are rounded up to whole pages and summed. One page is then taken off when
		// both lists are non-empty and the pending list ends on a partial page, because
		// getUserReservations fills that partial page with the first past page. With 25 pending
		// and 12 past rows at 10 per page: 3 + 2 = 5, minus 1 = 4.
		int pendingStatusesPageCount = (int) (pendingStatusesCount / pageCount);
		int historyStatusesPageCount = (int) (historyStatusesCount / pageCount);

		if (pendingStatusesCount % pageCount > 0) {
			pendingStatusesPageCount++;
		}
		if (historyStatusesCount % pageCount > 0) {
			historyStatusesPageCount++;
		}

		int totalReservationsPageCount = pendingStatusesPageCount + historyStatusesPageCount;
		if (pendingStatusesCount > 0 && historyStatusesCount > 0 && pendingStatusesCount % pageCount != 0) {
			totalReservationsPageCount--;
		}

		return totalReservationsPageCount;
	}

	private Set<VisitStatus> getPendingVisitStatuses() {
		// Each call returns a new set of the six statuses that changeVisitStatus treats as not yet
		// arrived.
		Set<VisitStatus> pendingVisitStatuses = new HashSet<VisitStatus>();
		pendingVisitStatuses.add(VisitStatus.PENDING);
		pendingVisitStatuses.add(VisitStatus.CONFIRMED);
		pendingVisitStatuses.add(VisitStatus.WAITING_LIST);
		pendingVisitStatuses.add(VisitStatus.NO_ANSWER);
		pendingVisitStatuses.add(VisitStatus.WRONG_NUMBER);
		pendingVisitStatuses.add(VisitStatus.LATE);
		return pendingVisitStatuses;
	}

	/**
	 * Returns the latest visit pending review, or null if there is none.
	 *
	 * @param personId
	 * @return
	 */
	public VisitEntity getLatestPendingReviewVisit(long personId) {
		// Only the first row in the repository's order is requested, as a page of size one.
		List<VisitEntity> latestPendingReviewVisit = visitRepo.getLatestPendingReviewVisit(personId, new PageRequest(0, 1));
		if (latestPendingReviewVisit.isEmpty()) {
			return null;
		}
		return latestPendingReviewVisit.get(0);
	}

	public long getPendingReviewCount(long personId) {
		return visitRepo.getPendingReviewCount(personId);
	}

	public List<ReviewEntity> getUserReviews(long personId, int pageNumber, int pageSize) {
		return reviewRepro.getUserReviews(personId, new PageRequest(pageNumber, pageSize));
	}

	/**
	 * Cached per venue id like getOverallRatingsCategories, so a newly added review may not show
	 * in the count until the entry is evicted.
	 */
	@Cacheable(value = "ro_single_cache_store", key = "{#root.methodName, #root.args[0]}")
	public long getReviewCount(long venueId) {
		return reviewRepro.getReviewCount(venueId);
	}

	public long getUserReviewCount(long personId) {
		return reviewRepro.getUserReviewCount(personId);
	}

	@Cacheable(value = "ro_single_cache_store", key = "{#root.methodName, #root.args[0]}")
	public float getVenueRatingAverage(long venueId) {
		// A venue with no ratings yields null from the repository and 0 here; the value is cached
		// per venue id.
		Float ratingAverage = ratingRepository.getVenueRatingAverage(venueId);
		if (ratingAverage != null) {
			return ratingAverage.floatValue();
		}
		return 0;
	}

	@Cacheable(value = "ro_single_cache_store", key = "{#root.methodName, #root.args[0]}")
	public Long getPromotionReservationsCount(long promotionId) {
		return visitRepo.getPromotionReservationsCount(promotionId);
	}

	public List<VisitEntity> getPromotionReviews(long promotionId) {
		return visitRepo.getPromotionReviews(promotionId);
	}

	/**
	 * reviewCount is not read in the body; the fifteen_minutes cache uses the default key built
	 * from all arguments, so a different count gives a separate cache entry.
	 */
	@Cacheable(value = "fifteen_minutes")
	public List<ReviewEntity> getUserRestaurantReviews(Long restaurantId, int pageNumber, int pageSize, long reviewCount) {
		return reviewRepro.getUserRestaurantReviews(restaurantId, new PageRequest(pageNumber, pageSize));
	}

	@Cacheable(value = "fifteen_minutes")
	public long getUserRetaurentReviewCount(Long retaurentId) {
		return reviewRepro.getUserRetaurentReviewCount(retaurentId);
	}

	/**
	 * Get the amount of online users for the venue.
	 *
	 * @param venue the venue for which the count is done
	 * @return the count of users, 0 if none
	 */
	@Cacheable(value = "ro_single_cache_store")
	public long getOnlineUserCount(VenueEntity venue) {
		Long onlineUserCount = visitRepo.getOnlineUserCount(venue);
		// A null count from the repository is reported as 0.
		if (onlineUserCount == null) {
			return 0;
		}
		return onlineUserCount.longValue();
	}

	public List<VisitEntity> getCompanyLastVisit(List<Long> employeeIds) {
		// The company and employee figures all pass getPeriod's time, six months back, to the
		// repository; the last-visit queries ask for a single row.
		return visitRepo.getCompanyLastVisit(employeeIds, getPeriod(), new PageRequest(0, 1));
	}

	public int getCompanyHonored(List<Long> employeeIds) {
		return visitRepo.getCompanyHonored(employeeIds, getPeriod());
	}

	public int getCompanyNoShow(List<Long> employeeIds) {
		return visitRepo.getCompanyNoShow(employeeIds, getPeriod());
	}

	public int getCompanyCanceled(List<Long> employeeIds) {
		return visitRepo.getCompanyCanceled(employeeIds, getPeriod());
	}

	public List<VisitEntity> getEmployeeLastVisit(Long employeeId) {
		return visitRepo.getEmployeeLastVisit(employeeId, getPeriod(), new PageRequest(0, 1));
	}

	public int getEmployeeHonored(Long employeeId) {
		return visitRepo.getEmployeeHonored(employeeId, getPeriod());
	}

	public int getEmployeeNoShow(Long employeeId) {
		return visitRepo.getEmployeeNoShow(employeeId, getPeriod());
	}

	public int getEmployeeCanceled(Long employeeId) {
		return visitRepo.getEmployeeCanceled(employeeId, getPeriod());
	}

	private Date getPeriod() {
		// Six calendar months before now in the JVM's default zone; Calendar shortens the day to
		// the target month's length when needed.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -6);
		return cal.getTime();
	}

	public void updateOnlineReservations() {
		visitRepo.updateOnlineReservations();
	}

	/**
	 * @param personId
	 * @return true is these is more than one reservation for specified personId
	 */
	public boolean isReturningUser(long personId) {
		long userReservationCount = visitRepo.getUserReservationCount(personId);
		// True only for more than one reservation: a count of 1 gives false and 2 gives true.
		if (userReservationCount > 1) {
			return true;
		}
		return false;
	}

	public List<VisitCheckEntity> getVisitChecks(Long visitId) {
		return visitRepo.getVisitChecks(visitId);
	}

	public List<VisitEntity> getVenueVisits(long venueId, LocalDate date, int page, int size) {
		// Paged form of getVenueVisits(venueId, date): the same 04:00-to-04:00 window, sorted by
		// arrival within each page.
		Pageable pageable = new PageRequest(page, size, new Sort(Sort.Direction.ASC, "arrival"));
		LocalDateTime start = date.toLocalDateTime(new LocalTime(4, 0));
		LocalDateTime end = start.plusDays(1);
		return visitRepo.getVenueVisitsInRange(venueId, start, end, pageable);
	}


	public List<CompanyEntity> getClientCompanies(long clientId) {
		return conciergeCompanyRepository.getClientCompanies(clientId);
	}

}
