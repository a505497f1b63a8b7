/*
 * Defines the vocabulary of semantic tags that @Tags puts on classes and fields and that
 * @API.retTag and @API.paramTag put on a method's result and parameter. Each constant passes to
 * the constructor the Java class a tagged value is expected to have, which getType returns. Every
 * constant uses String.class except GeoCoordinate, which points to the bean class holding
 * longitude and latitude doubles.
 */
package cn.edu.belriza.apiminier.semantics.tag;

import cn.edu.belriza.apiminier.semantics.bean.GeoCoordinate;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting a constant anywhere
 * but the end shifts the ordinal of every later one. Names are case-sensitive and are what valueOf
 * matches, so renaming a constant breaks lookups by its old text.
 */
public enum Tag {
    /**
     * In GeoCoordinate(GeoCoordinate.class) the argument is a class literal, which needs a type,
     * so it resolves to the imported bean class rather than to the constant of the same name.
     * Address, Phone and Title start with a capital and are separate constants from the lower-case
     * address, title and telephone declared further down.
     */
    Address(String.class), Phone(String.class), Title(String.class), GeoCoordinate(GeoCoordinate.class), serviceGrade(String.class), 
    precipitationProbability(String.class), nation(String.class), downloadUrl(String.class), briefComment(String.class), cure(String.class), 
    episodeId(String.class), videoQuality(String.class), offer(String.class), cover(String.class), theatre(String.class), 
    precipitation(String.class), byArtist(String.class), answerCount(String.class), serviceScore(String.class), humidity(String.class), 
    rank(String.class), cinema(String.class), apk(String.class), brand(String.class), nextEpisodeNumber(String.class), 
    prevention(String.class), height(String.class), animationEpisode(String.class), audioEpisode(String.class), module(String.class), 
    lastEpisodeNumber(String.class), winningNote(String.class), daywindForce(String.class), forecast(String.class), bookFormat(String.class), 
    videoEpisode(String.class), version(String.class), tags(String.class), commentCount(String.class), datePublished(String.class), 
    trafficInfo(String.class), symptom(String.class), subwayInfo(String.class), size(String.class), isAccepted(String.class), 
    aQI(String.class), guest(String.class), proCount(String.class), detail(String.class), shortName(String.class), 
    startDate(String.class), attitude(String.class), chapter(String.class), deal(String.class), albums(String.class), 
    sunrise(String.class), role(String.class), nightprecipitationProbability(String.class), dateRelease(String.class), nightwindDirection(String.class), 
    /**
     * latitude is typed as String here, unlike the double latitude field inside the GeoCoordinate
     * bean; the same holds for longitude below.
     */
    latitude(String.class), onSaleStatus(String.class), sellerName(String.class), icon(String.class), bookEdition(String.class), 
    /**
     * appurl is a separate constant from appUrl, declared later; valueOf matches only the exact
     * spelling.
     */
    appurl(String.class), bloodType(String.class), cO(String.class), minHumidity(String.class), dayFive(String.class), 
    classId(String.class), numberOfPages(String.class), appType(String.class), locationId(String.class), popularity(String.class), 
    genre(String.class), enName(String.class), temperature(String.class), audio(String.class), apkSize(String.class), 
    relationship(String.class), free(String.class), headline(String.class), airQuality(String.class), website(String.class), 
    /**
     * address and the capitalised Address are distinct constants, so code testing for one tag does
     * not match values tagged with the other.
     */
    address(String.class), numberOfClass(String.class), jobs(String.class), ticketClosed(String.class), appUrl(String.class), 
    imax(String.class), musicSupervision(String.class), religion(String.class), actor(String.class), numberOfEpisodes(String.class), 
    stunt(String.class), buyAmount(String.class), answer(String.class), subName(String.class), ratingValue(String.class), 
    sunset(String.class), commentAppUrl(String.class), seatUrl(String.class), dateActivated(String.class), endTime(String.class), 
    aggregateRating(String.class), fileFormat(String.class), represent(String.class), country(String.class), catalogueUrl(String.class), 
    announcer(String.class), showInfo(String.class), daywindDirection(String.class), dayWeather(String.class), bitrate(String.class), 
    language(String.class), contentLocation(String.class), dealPrice(String.class), versionName(String.class), lastChapter(String.class), 
    playAppUrl(String.class), iMDb(String.class), post(String.class), dateErnie(String.class), school(String.class), 
    replyId(String.class), reply(String.class), windSpeed(String.class), others(String.class), area(String.class), 
    image(String.class), serializeStatus(String.class), richDescription(String.class), locationAlias(String.class), rewardList(String.class), 
    /**
     * telephone and Phone are separate tags; the example porter's beans use only Phone.
     */
    showTime(String.class), inLanguage(String.class), hotLevel(String.class), weight(String.class), telephone(String.class), 
    checkups(String.class), commentTime(String.class), restrictedCondition(String.class), district(String.class), name(String.class), 
    encodingFormat(String.class), contentRating(String.class), typeOfAlbum(String.class), venue(String.class), expires(String.class), 
    shop(String.class), dayprecipitationProbability(String.class), minVersionCode(String.class), isbn(String.class), districtAlias(String.class), 
    destination(String.class), lastEpisodeDate(String.class), description(String.class), update(String.class), video(String.class), 
    /**
     * title and Title are separate constants with different names and ordinals, both typed String.
     */
    medium(String.class), title(String.class), maxCount(String.class), content(String.class), numberOfWords(String.class), 
    duration(String.class), sendibleTemperature(String.class), nightwindForce(String.class), provider(String.class), interest(String.class), 
    contentSize(String.class), canDownload(String.class), company(String.class), developerName(String.class), dayFour(String.class), 
    summary(String.class), screenwriter(String.class), start(String.class), lastReplyDate(String.class), isrc(String.class), 
    seasonNumber(String.class), qualityLevel(String.class), birthDate(String.class), tracks(String.class), episodeDate(String.class), 
    /**
     * hight and height are both declared and stay separate constants.
     */
    decorationScore(String.class), hight(String.class), comment(String.class), textDescription(String.class), location(String.class), 
    sourceName(String.class), time(String.class), favoriteCount(String.class), atmosphere(String.class), endDate(String.class), 
    commentUrl(String.class), windForce(String.class), caption(String.class), type(String.class), productGrade(String.class), 
    tips(String.class), busInfo(String.class), number(String.class), showCount(String.class), gameName(String.class), 
    reviewCount(String.class), nightWeather(String.class), price(String.class), weather(String.class), season(String.class), 
    dayOne(String.class), id(String.class), text(String.class), dubbings(String.class), providerName(String.class), 
    dayThree(String.class), dayTwo(String.class), issue(String.class), warningInfo(String.class), driveInfo(String.class), 
    director(String.class), onlineReserved(String.class), upc(String.class), changelog(String.class), productScore(String.class), 
    isFinished(String.class), conCount(String.class), soldOut(String.class), minCount(String.class), updateFrequency(String.class), 
    hash(String.class), downloadCount(String.class), status(String.class), recommendReplyCount(String.class), downloadInfo(String.class), 
    singer(String.class), gender(String.class), city(String.class), boughtCount(String.class), avgPrice(String.class), 
    translator(String.class), romaji(String.class), hasCard(String.class), commentText(String.class), episodeNumber(String.class), 
    screenshots(String.class), basicInfo(String.class), trailer(String.class), birthPlace(String.class), referencePrice(String.class), 
    hasCoupon(String.class), feature(String.class), copyrightYear(String.class), digest(String.class), member(String.class), 
    startTime(String.class), interactionCount(String.class), wishCount(String.class), lastClassNumber(String.class), reward(String.class), 
    editor(String.class), product(String.class), creator(String.class), question(String.class), suggestion(String.class), 
    /**
     * url and uRL differ only in case and are two distinct constants.
     */
    chapterCount(String.class), inventoryCount(String.class), worstRating(String.class), url(String.class), uRL(String.class), 
    alternativeHeadline(String.class), preSale(String.class), accurateForecast(String.class), organization(String.class), width(String.class), 
    descriptionUrl(String.class), gameAlias(String.class), date(String.class), maxTemperature(String.class), isRecommend(String.class), 
    /**
     * numberofWords and numberOfWords are separate constants with the same String type.
     */
    salesCount(String.class), producerCompany(String.class), characterSet(String.class), numberofWords(String.class), appointment(String.class), 
    section(String.class), sellPrice(String.class), integer(String.class), body(String.class), nextEpisodeDate(String.class), 
    shareCount(String.class), copyrightHolder(String.class), daySix(String.class), host(String.class), singleBonus(String.class), 
    tag(String.class), windDirection(String.class), longitude(String.class), decorationGrade(String.class), thumbnail(String.class), 
    hasDeal(String.class), level(String.class), author(String.class), replyDate(String.class), bestRating(String.class), 
    trafficControls(String.class), businessDistrict(String.class), horoscope(String.class), publisher(String.class), producer(String.class), 
    sellerType(String.class), daySeven(String.class), jpName(String.class), note(String.class), livingIndex(String.class), 
    cityAlias(String.class), numberOfRecord(String.class), originalPrice(String.class), prizePool(String.class), dateCreated(String.class), 
    award(String.class), minTemperature(String.class), alias(String.class), packageName(String.class), viewCount(String.class), 
    openTime(String.class), value(String.class), followerCount(String.class), cinemaCount(String.class), introduction(String.class), 
    sellerScore(String.class), rebate(String.class), branchName(String.class), lecturer(String.class), dateModified(String.class), 
    designer(String.class), ratingCount(String.class), versionCode(String.class), editorComments(String.class), playInfo(String.class), 
    bookSeat(String.class), parkInfo(String.class), lastModification(String.class), accountablePerson(String.class), lotteryNumber(String.class), 
    /**
     * The semicolon ends the constant list; Java requires every constant to come before the field,
     * constructor and method below, so new constants must be added above it.
     */
    maxHumidity(String.class), category(String.class), hasCaption(String.class);
	
    /**
     * The expected value type for this constant, set once by the constructor; no shown code
     * reassigns it. It is package-private and not final, and since each constant is a single
     * shared instance, any change would be seen by every user of that tag.
     */
    Class<?> tType;
    /**
     * Called only by the constant declarations above, since enum constructors cannot be invoked
     * elsewhere; each constant's argument becomes its tType.
     */
    Tag (Class<?> c) {
    	tType = c;
    }
    
    /**
     * Returns the class recorded at construction: String.class for every constant except
     * GeoCoordinate, which returns the bean class.
     */
    public Class<?> getType() { return tType; }
}
