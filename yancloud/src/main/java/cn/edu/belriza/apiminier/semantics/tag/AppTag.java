/*
 * Lists app categories for the @AppTags class annotation, where the example porter uses TakeOut.
 * The constants carry no data, so only name and ordinal tell them apart: reordering or inserting
 * one shifts ordinals and values() order, and renaming one changes what valueOf accepts.
 */
package cn.edu.belriza.apiminier.semantics.tag;

public enum AppTag {
	Video, Travel, TakeOut, App, BookFormatType, 
	Entity, WeekForecast, Ticketing, Cartoon, Image, 
	Book, MovieTicket, DownloadInfo, TravleDiscount, TVSeason, 
	AudioBook, Business, Commentary, OpenClass, HealthInfo, 
	Venue, Personage, RewardList, VideoTV, Shop, 
	Offer, Forecast, InteractionCount, Author, Show, 
	Library, Performance, Person, QuestionAndAnswer, Organization, 
	LivingIndex, VideoObject, GameGuide, AudioEpisode, WeatherInfo, 
	AnimationEpisode, AggregateRating, News, Shopping, TVEpisode, 
	Question, ShortVideo, Encyclopedia, Cinema, GroupPurchase, 
	Movie, AirQuality, UserComments, ImageObject, TravelTips, 
	AudioObject, Chapter, Section, Subject, Answer, 
	Lottery, Music, NamedEntity, Theme, Animation, 
	Reply, BasicInfo, Tag, MusicGroup, Variety,
	Place, HourlyForecast
}
