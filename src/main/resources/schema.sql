-- Tables that SSUserRuleJob reads and writes, in schema public.
CREATE TABLE ss_user_rule (
    rule_id numeric PRIMARY KEY,
    shelf_life_group text,
    price_group text,
    category_code text,
    cycle text,
    loc_format text,
    loc text,
    item text,
    ss_cov text,
    ss_min numeric,
    ss_max numeric,
    rule_weight numeric
);

-- "group" is ShelfLifeGroup, PriceGroup or Cycle; rule is the group value that ss_user_rule names.
CREATE TABLE ss_user_rule_param (
    "group" text,
    rule text,
    min numeric,
    max numeric
);

CREATE TABLE item (
    item text PRIMARY KEY,
    price numeric,
    category_code text,
    shelf_life numeric
);

CREATE TABLE loc (
    loc text PRIMARY KEY,
    loc_format text
);

CREATE TABLE sku (
    item text,
    loc text,
    cycle numeric,
    PRIMARY KEY (item, loc)
);

CREATE TABLE ss_param (
    id bigint PRIMARY KEY,
    item text,
    loc text,
    ss_cov text,
    ss_min numeric,
    ss_max numeric,
    ss_user_rule_id numeric
);
