/*
 * A bookable outlet: venue columns from VenueEntity plus its client, areas, time zone and booking
 * flags, stored in outletdb.outlet. Saving an outlet saves its areas, but its client must already
 * be stored. The outlet has no visit attributes of its own; it reads them through the client.
 */
package com.ro.lib.outlet.entity;

import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.client.VisitAttribute;
import com.ro.lib.common.entity.venue.VenueEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "outlet", schema = "outletdb")
@Data
@EqualsAndHashCode(callSuper = true)
public class OutletEntity extends VenueEntity {

    @ManyToOne
    @JoinColumn(name = "client_id")
    private ClientEntity client;

    /**
     * venue_id is a column of the area table; cascade ALL saves and deletes areas together with
     * the outlet.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "venue_id")
    private List<AreaEntity> areas;

    /** A time zone id such as "Europe/Bucharest". */
    @Column(name = "date_time_zone")
    private String dateTimeZone;

    @Column(name = "offline")
    private boolean offline;

    @Column(name = "partially_offline")
    private boolean partiallyOffline;

    @Column(name = "accept_waiting_list")
    private boolean acceptWaitingList;

    @Column(name = "auto_confirm")
    private boolean autoConfirm;

    /** The visit attributes that the outlet's client defines. */
    public List<VisitAttribute> getAllVisitAttributes() {
        // Throws NullPointerException when the outlet has no client.
        return client.getVisitAttributes();
    }
}
