/** The id generator that every entity of the library shares, declared once for all of them. */
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
package com.ro.lib.data;

import org.hibernate.annotations.GenericGenerator;
