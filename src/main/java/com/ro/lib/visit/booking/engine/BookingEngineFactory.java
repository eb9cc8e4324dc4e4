package com.ro.lib.visit.booking.engine;

import com.ro.lib.common.entity.venue.VenueEntity.EngineType;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.content.repo.RestaurantRepository;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class BookingEngineFactory {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private RestaurantRepository restRepo;

    /**
     * A new engine for the outlet, loaded with the given rules and visits: the RESPAK engine for
     * venues whose restaurant record names RESPAK, the restaurant engine otherwise.
     */
    public BookingEngine getBookingEngine(OutletEntity outlet, List<VisitRuleEntity> rules, List<VisitEntity> visits) {
        // The restaurant record is looked up by the outlet's own id. When there is no record, the
        // restaurant engine is used.
        RestaurantEntity restaurant = restRepo.findOne(outlet.getId());
        String name = restaurant != null && restaurant.getEngineType() == EngineType.RESPAK
                ? "respakBookingEngine" : "restaurantBookingEngine";
        // Spring passes these arguments to the bean's constructor only when it creates a new
        // instance, as it does for the prototype RESPAK engine.
        return (BookingEngine) context.getBean(name, outlet, rules, visits);
    }
}
