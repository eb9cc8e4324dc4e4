/*
 * Turns a visit and a list of behavior events into reservation notification events and publishes
 * them through Spring's application event publisher. The convenience overloads fill in a session
 * token, an optional extra-info map and the SMS/email flags. They all end in the seven-argument
 * overload. That overload loads the guest and restaurant once and builds one fresh event object
 * per behavior event, skipping events with no mapped type. The publisher must be injected through
 * ApplicationEventPublisherAware before anything is sent.
 */
package com.ro.lib.visit.event.service;

import com.ro.lib.auth.repo.PrincipalRepository;
import com.ro.lib.auth.service.AuthContext;
import com.ro.lib.auth.service.AuthenticationService;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.content.service.RestaurantService;
import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.guest.service.GuestService;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.CommApplicationEvent;
import com.ro.lib.outlet.repo.AreaRepository;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.event.APICancelReservationClientNotificationEvent;
import com.ro.lib.visit.event.APIModifyReservationClientNotificationEvent;
import com.ro.lib.visit.event.APINewReservationClientNotificationEvent;
import com.ro.lib.visit.event.AbstractReservationEvent;
import com.ro.lib.visit.event.CancelReservationClientNotificationEvent;
import com.ro.lib.visit.event.CancelReservationEvent;
import com.ro.lib.visit.event.ConfirmReservationEvent;
import com.ro.lib.visit.event.ModifyReservationEvent;
import com.ro.lib.visit.event.NewReservationClientNotificationEvent;
import com.ro.lib.visit.event.NewReservationEvent;
import com.ro.lib.visit.event.OfflineReservationEvent;
import com.ro.lib.visit.event.UpcomingReservationEvent;
import com.ro.lib.visit.event.UpdateReservationClientNotificationEvent;

import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTimeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;

@Component
public class ReservationNotificationService implements ApplicationEventPublisherAware {

	/**
	 * Set only by setApplicationEventPublisher, which Spring calls on this component before it is
	 * used.
	 */
	private ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	private GuestService guestService;

	@Autowired
	private RestaurantService restaurantService;

	@Autowired
	private AreaRepository areaRepository;

	@Autowired
	private PrincipalRepository principalRepository;

	@Autowired
	private AuthContext authContext;

	@Autowired
	private AuthenticationService authenticationService;

	/**
	 * The token comes from getToken for the visit's person. An empty token is passed for a null
	 * visit. Extra info stays null, so no extra entries are added, and both SMS and email are
	 * enabled downstream.
	 */
	public void sendCommunication(VisitEntity visitEntity, String baseURL, BehaviorEvent... behaviorEvents) {
		if(visitEntity != null)
			sendCommunication(visitEntity, baseURL, getToken(visitEntity.getPersonId()), null, behaviorEvents);
		else
			sendCommunication(visitEntity, baseURL, "", null, behaviorEvents);
	}

	/**
	 * Uses the caller's token as given and enables both SMS and email.
	 */
	public void sendCommunication(VisitEntity visitEntity, String baseURL, String token, BehaviorEvent... behaviorEvents) {
		sendCommunication(visitEntity, baseURL, token, null, true, true, behaviorEvents);
	}

	/**
	 * Same token derivation as the first overload, but forwards the caller's extra-info map.
	 */
	public void sendCommunication(VisitEntity visitEntity, String baseURL, Map<String, String> infos,  BehaviorEvent... behaviorEvents) {

		if(visitEntity != null)
			sendCommunication(visitEntity, baseURL, getToken(visitEntity.getPersonId()), infos, behaviorEvents);
		else
			sendCommunication(visitEntity, baseURL, "", infos, behaviorEvents);
	}

	public void sendCommunication(VisitEntity visitEntity, String baseURL, String token, Map<String, String> infos,  BehaviorEvent... behaviorEvents) {
		sendCommunication(visitEntity, baseURL, token, infos,  true, true, behaviorEvents);
	}

	/**
	 * Lets the caller choose the channels without supplying extra info.
	 */
	public void sendCommunication(VisitEntity visitEntity, String baseURL, String token, boolean isSMS, boolean isEmail, BehaviorEvent... behaviorEvents) {
		sendCommunication(visitEntity, baseURL, token,null, isSMS, isEmail, behaviorEvents);
	}
	
	public void sendCommunication(VisitEntity visitEntity, String baseURL, String token, Map<String, String> infos, boolean isSMS, boolean isEmail, BehaviorEvent... behaviorEvents) {
		GuestEntity guestEntity = null;
		// The guest is looked up only when the visit has a person id; otherwise every event
		// carries a null guest.
		if (visitEntity.getPersonId() != null) {
			guestEntity = guestService.getGuest(visitEntity.getClientId(), visitEntity.getPersonId());
		}
		RestaurantEntity restaurantEntity = restaurantService.getById(visitEntity.getVenue().getId());

		// A partially offline venue gets OFFLINE_RESERVATION_EVENT appended to the list. For
		// example, a call with NEW_RESERVAION_EVENT then publishes a NewReservationEvent followed
		// by an OfflineReservationEvent. ArrayUtils.addAll returns a new array, so the caller's
		// array is left unchanged.
		if(visitEntity.getVenue().isPartiallyOffline())
			behaviorEvents = ArrayUtils.addAll(behaviorEvents, new BehaviorEvent[] { BehaviorEvent.OFFLINE_RESERVATION_EVENT });

		// Each entry is published separately, so a duplicate in the list is published twice.
		for (BehaviorEvent behaviorEvent : behaviorEvents) {
			AbstractReservationEvent event = getEventObject(behaviorEvent);
			if (event != null) {
				event.setBaseURL(baseURL);
				event.setVisit(visitEntity);
				event.setPlace(restaurantEntity);
				event.setToken(token);
				event.setGuest(guestEntity);
				event.setSendEmail(isEmail);
				event.setSendSms(isSMS);
				// The area is fetched again for every event, using the same area id each time.
				event.setArea(areaRepository.findOne(visitEntity.getAreaId()));
                // A null map is skipped. Otherwise every entry is copied into each event.
                if(infos != null) {
                    for (Entry<String, String> entry : infos.entrySet()) {
                        event.addExtraInfo(entry.getKey(), entry.getValue());
                    }
                }

				sendCommunication(event);
			}
		}
	}

	/**
	 * Any CommApplicationEvent can also be published directly through this method.
	 */
	public void sendCommunication(CommApplicationEvent event) {
		applicationEventPublisher.publishEvent(event);
	}

	/**
	 * Enum constants are matched exactly as spelled. Any constant without a case returns null, and
	 * the caller ignores it.
	 */
	private AbstractReservationEvent getEventObject(BehaviorEvent event) {
		switch (event) {
		case CACNEL_RESERVAION_EVENT:
			return new CancelReservationEvent();
		case MODIFY_RESERVAION_EVENT:
			return new ModifyReservationEvent();
		case NEW_RESERVAION_EVENT:
			return new NewReservationEvent();
		case CONFIRM_RESERVAION_EVENT:
			return new ConfirmReservationEvent();
		case UPCOMING_RESERVAION_EVENT:
			return new UpcomingReservationEvent();
		case CLIENT_NEW_RESERVAION_EVENT:
			return new NewReservationClientNotificationEvent();
		case CLIENT_CANCEL_RESERVAION_EVENT:
			return new CancelReservationClientNotificationEvent();
		case CLIENT_UPDATE_RESERVAION_EVENT:
			return new UpdateReservationClientNotificationEvent();
		case CLIENT_ACTION_NEW_RESERVAION_EVENT:
			return new APINewReservationClientNotificationEvent();
		case CLIENT_ACTION_CANCEL_RESERVAION_EVENT:
			return new APICancelReservationClientNotificationEvent();
		case CLIENT_ACTION_UPDATE_RESERVAION_EVENT:
			return new APIModifyReservationClientNotificationEvent();
		case OFFLINE_RESERVATION_EVENT:
			return new OfflineReservationEvent();
		}
		return null;
	}

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

	/**
	 * Returns a token only for a non-null person id that has a principal. An empty string is
	 * returned when either check fails or when the lookup or token creation throws any exception.
	 */
	private String getToken(Long personId) {
		try {
			if (personId != null && principalRepository.findOne(personId) != null) {
					// 60 × 60 × 1000 × 24 × 30 = 2,592,000,000 ms, which is 30 days. Starting with
					// the long literal 60L keeps the product from overflowing int, whose maximum
					// is about 2.15 billion.
					final long oneMonthMilis = 60L * 60 * 1000 * 24 * 30;
					// The value passed on is the current time plus 30 days, so it is an absolute
					// expiry instant.
					long sessionDuration = DateTimeUtils.currentTimeMillis() + oneMonthMilis;
					return authenticationService.createSessionAuthenticationToken(personId, sessionDuration).getToken();
			}
		}catch (Exception e) {
		}
		return "";
	}
}
